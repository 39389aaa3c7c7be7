// Stand-in for Firebase's Kotlin entry point, on which the Firestore stand-in's `firestore`
// extension hangs.
package com.google.firebase.ktx

object Firebase
