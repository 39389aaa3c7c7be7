// Stand-in for Cloud Firestore's documents and batches (see FirebaseFirestore.kt): objects are
// stored as their JSON form and read back into classes with Gson, so absent fields keep their
// defaults. update() of a missing document fails its Task, as a batch holding one does.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonObject

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    val id: String
) {
    internal val path get() = "$collection/$id"

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.read(collection, id)))

    fun set(data: Any): Task<Void> {
        val json = toJson(data).asJsonObject
        return db.write { it.getOrPut(collection) { LinkedHashMap() }[id] = json }
    }

    fun update(data: Map<String, Any?>): Task<Void> = db.write { applyUpdate(it, data) }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = db.write { it[collection]?.remove(id) }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ DocumentSnapshot(this, db.read(collection, id)) }, { it.data }, listener)

    internal fun applyUpdate(collections: MutableMap<String, LinkedHashMap<String, JsonObject>>, data: Map<String, Any?>) {
        val stored = collections[collection]?.get(id) ?: throw db.notFound(path)
        data.forEach { (field, value) -> stored.add(field, toJson(value)) }
    }

    internal fun exists(collections: Map<String, LinkedHashMap<String, JsonObject>>) =
        collections[collection]?.containsKey(id) == true
}

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val data: JsonObject?
) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    fun <T> toObject(valueType: Class<T>): T? = data?.let { gson.fromJson(it, valueType) }

    fun getString(field: String): String? = data?.get(field)?.takeIf { it.isJsonPrimitive }?.asString

    fun getDouble(field: String): Double? =
        data?.get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val updates = mutableListOf<Pair<DocumentReference, Map<String, Any?>>>()

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch {
        updates.add(documentRef to data)
        return this
    }

    /** All or nothing: one missing document fails the whole batch before anything is written. */
    fun commit(): Task<Void> = db.write { collections ->
        updates.firstOrNull { (ref, _) -> !ref.exists(collections) }?.let { (ref, _) ->
            throw db.notFound(ref.path)
        }
        updates.forEach { (ref, data) -> ref.applyUpdate(collections, data) }
    }
}
