// Stand-in for Cloud Firestore's queries (see FirebaseFirestore.kt): filters and ordering run over
// the in-memory documents; numbers compare as numbers, strings as strings.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.UUID

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Filter> = emptyList(),
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun where(filter: Filter): Query = Query(db, path, filters + filter, order)

    fun whereEqualTo(field: String, value: Any?): Query = where(Filter.equalTo(field, value))

    fun whereIn(field: String, values: List<Any?>): Query {
        // As the service: an "in" filter takes from 1 to 30 values.
        require(values.size in 1..30) { "An 'in' filter takes from 1 to 30 values, not ${values.size}" }
        val wanted = values.map { toJson(it) }
        return where(Filter { it.get(field) in wanted })
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        where(Filter { compare(it.get(field), toJson(value))?.let { c -> c >= 0 } == true })

    fun whereLessThanOrEqualTo(field: String, value: Any): Query =
        where(Filter { compare(it.get(field), toJson(value))?.let { c -> c <= 0 } == true })

    fun orderBy(field: String, direction: Direction): Query = Query(db, path, filters, field to direction)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ snapshot() }, { s -> s.documents.map { it.id to it.data } }, listener)

    private fun snapshot(): QuerySnapshot {
        var found = db.readAll(path).filter { (_, data) -> filters.all { it.matches(data) } }
        // Documents that lack the field, or hold a value of another kind, stay in the result and
        // count as equal here. Cloud Firestore leaves documents without the ordered field out of
        // the result and orders mixed kinds by type.
        order?.let { (field, direction) ->
            val byField = Comparator<Pair<String, JsonObject>> { a, b ->
                compare(a.second.get(field), b.second.get(field)) ?: 0
            }
            found = found.sortedWith(if (direction == Direction.ASCENDING) byField else byField.reversed())
        }
        return QuerySnapshot(found.map { (id, data) -> DocumentSnapshot(CollectionReference(db, path).document(id), data) })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, path, documentPath)

    fun add(data: Any): Task<DocumentReference> {
        val reference = document(UUID.randomUUID().toString().replace("-", "").take(20))
        return reference.set(data).continueWith { reference }
    }
}

class Filter internal constructor(internal val matches: (JsonObject) -> Boolean) {
    companion object {
        @JvmStatic
        fun equalTo(field: String, value: Any?): Filter {
            val wanted = toJson(value)
            return Filter { it.get(field) == wanted }
        }

        @JvmStatic
        fun or(vararg filters: Filter): Filter = Filter { data -> filters.any { it.matches(data) } }
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

/** Orders two stored values of the same kind; null when they can't be compared. */
internal fun compare(a: JsonElement?, b: JsonElement?): Int? {
    if (a !is JsonPrimitive || b !is JsonPrimitive) return null
    return when {
        a.isNumber && b.isNumber -> a.asBigDecimal.compareTo(b.asBigDecimal)
        a.isString && b.isString -> a.asString.compareTo(b.asString)
        a.isBoolean && b.isBoolean -> a.asBoolean.compareTo(b.asBoolean)
        else -> null
    }
}
