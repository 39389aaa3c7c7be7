// Stand-in for Cloud Firestore (no registry serves it): one in-memory database per process, kept
// as JSON trees (Gson). Writes apply at once, every call returns a real completed Task, and
// snapshot listeners are told of changes on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    private val lock = Any()
    private val collections = mutableMapOf<String, LinkedHashMap<String, JsonObject>>()
    private val listeners = mutableListOf<SnapshotWatch<*>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        @Volatile
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance ?: synchronized(this) {
            instance ?: FirebaseFirestore().also { instance = it }
        }
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun read(collection: String, id: String): JsonObject? = synchronized(lock) {
        collections[collection]?.get(id)?.deepCopy()
    }

    internal fun readAll(collection: String): List<Pair<String, JsonObject>> = synchronized(lock) {
        collections[collection].orEmpty().map { (id, data) -> id to data.deepCopy() }
    }

    /** Runs [change] on the stored documents under the lock; a thrown exception fails the Task. */
    internal fun write(change: (MutableMap<String, LinkedHashMap<String, JsonObject>>) -> Unit): Task<Void> {
        synchronized(lock) {
            try {
                change(collections)
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            listeners.forEach { it.refresh() }
        }
        return Tasks.forResult(null)
    }

    internal fun notFound(path: String) =
        FirebaseFirestoreException("NOT_FOUND: No document to update: $path")

    internal fun <T> watch(snapshot: () -> T, signature: (T) -> Any?, listener: EventListener<T>): ListenerRegistration {
        val watch = SnapshotWatch(snapshot, signature, listener)
        synchronized(lock) {
            listeners.add(watch)
            watch.refresh()
        }
        return ListenerRegistration {
            synchronized(lock) {
                watch.active = false
                listeners.remove(watch)
            }
        }
    }

    /** One snapshot listener: delivers its result when added and whenever a write changes it. */
    private inner class SnapshotWatch<T>(
        private val snapshot: () -> T,
        private val signature: (T) -> Any?,
        private val listener: EventListener<T>
    ) {
        @Volatile
        var active = true
        private var last: Any? = Unit

        fun refresh() {
            val result = snapshot()
            val key = signature(result)
            if (key == last) return
            last = key
            mainHandler.post { if (active) listener.onEvent(result, null) }
        }
    }
}

internal val gson = Gson()

/** Plain JSON form of an object, a map or a single value (enums by name). */
internal fun toJson(value: Any?): JsonElement = gson.toJsonTree(value)

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        fun build() = FirebaseFirestoreSettings()
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}
