/*
 * Pairs a message's encrypted content with its iv, both as strings.
 */
package com.example.chatflare.msgdataClass

data class EncryptedMessage(
    val content: String = "",
    val iv: String = ""
)
