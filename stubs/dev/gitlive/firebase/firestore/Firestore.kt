// Stand-in for the Firebase Firestore SDK (its servers can't be reached): the members the data
// layer calls, over the in-process JSON document store (com.draleria.stubs.firebase.StandInStore).
// Behaviour kept from Firestore:
//  - snapshots are cold flows: each collect emits the current result at once and again after
//    every write that changes it; a missing document gives a snapshot with exists == false;
//  - update() of a missing document fails with NOT_FOUND; delete() of a missing one succeeds;
//  - set(map) / set(map, merge = false) replaces the document, merge = true keeps other fields;
//  - orderBy drops documents lacking the field; numbers compare numerically (Long and Double),
//    strings by UTF-8 bytes ("Zinc" < "abrazadera"); without orderBy, document-id order;
//    where(equalTo) applies first, then orderBy, then limit;
//  - CollectionReference.document (no argument) mints a fresh random id without writing.
package dev.gitlive.firebase.firestore

import com.draleria.stubs.firebase.StandInDecoding
import com.draleria.stubs.firebase.StandInStore
import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.DeserializationStrategy
import java.security.SecureRandom
import kotlin.reflect.typeOf

/** One enum under both names, as in the SDK on the JVM. */
typealias Direction = com.google.firebase.firestore.Query.Direction

/** Only NONE is used; server timestamps are never written. */
enum class ServerTimestampBehavior { NONE }

class FirebaseFirestore internal constructor() {
    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(cleanPath(collectionPath))
}

private val firestoreInstance = FirebaseFirestore()

val Firebase.firestore: FirebaseFirestore
    get() = firestoreInstance

private fun cleanPath(path: String): String {
    val clean = path.trim('/')
    require(clean.isNotEmpty() && clean.split('/').none { it.isEmpty() }) { "Invalid path: '$path'" }
    return clean
}

// ---- filters ---------------------------------------------------------------------------------

/** A where-clause condition built by [FilterBuilder]. */
sealed class Filter {
    internal class EqualTo(val field: String, val value: Any?) : Filter()
}

/** Receiver of the `where { "field" equalTo value }` block. */
class FilterBuilder internal constructor() {
    infix fun String.equalTo(value: Any?): Filter = Filter.EqualTo(this, StandInStore.normalize(value))
}

// ---- queries ---------------------------------------------------------------------------------

internal class Order(val field: String, val direction: Direction)

open class Query internal constructor(
    internal val collectionPath: String,
    private val filters: List<Filter>,
    private val orders: List<Order>,
    private val limitCount: Long?,
) {
    fun where(builder: FilterBuilder.() -> Filter?): Query {
        val filter = FilterBuilder().builder() ?: return this
        return Query(collectionPath, filters + filter, orders, limitCount)
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(collectionPath, filters, orders + Order(field, direction), limitCount)

    fun limit(limit: Number): Query = Query(collectionPath, filters, orders, limit.toLong())

    /** Cold: emits the current result on collect and again after each write that changes it. */
    val snapshots: Flow<QuerySnapshot>
        get() = StandInStore.version.map { run() }.distinctUntilChanged()

    suspend fun get(): QuerySnapshot = run()

    private fun run(): QuerySnapshot {
        var docs = StandInStore.list(collectionPath)
        for (filter in filters) {
            when (filter) {
                is Filter.EqualTo -> docs = docs.filter { (_, data) ->
                    data.containsKey(filter.field) && valuesEqual(data[filter.field], filter.value)
                }
            }
        }
        if (orders.isNotEmpty()) {
            docs = docs.filter { (_, data) -> orders.all { data.containsKey(it.field) } }
            val lastDirection = orders.last().direction
            docs = docs.sortedWith { a, b ->
                for (order in orders) {
                    val c = compareValues(a.second[order.field], b.second[order.field])
                    if (c != 0) return@sortedWith if (order.direction == Direction.DESCENDING) -c else c
                }
                // Ties fall back to the document id, in the direction of the last order.
                val c = StandInStore.compareUtf8(a.first, b.first)
                if (lastDirection == Direction.DESCENDING) -c else c
            }
        }
        limitCount?.let { n -> docs = docs.take(n.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()) }
        return QuerySnapshot(docs.map { (id, data) -> DocumentSnapshot(id, "$collectionPath/$id", data) })
    }
}

class CollectionReference internal constructor(path: String) : Query(path, emptyList(), emptyList(), null) {
    fun document(documentPath: String): DocumentReference =
        DocumentReference("$collectionPath/${cleanPath(documentPath)}")

    /** A reference with a fresh random id; nothing is written. */
    val document: DocumentReference
        get() = DocumentReference("$collectionPath/${newAutoId()}")
}

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private fun newAutoId(): String = buildString { repeat(20) { append(ID_CHARS[random.nextInt(ID_CHARS.length)]) } }

// ---- documents -------------------------------------------------------------------------------

class DocumentReference internal constructor(internal val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference("$path/${cleanPath(collectionPath)}")

    suspend fun get(): DocumentSnapshot = DocumentSnapshot(id, path, StandInStore.read(path))

    /** Replaces the document, or with merge = true writes only these fields. */
    suspend fun set(data: Map<String, Any?>, merge: Boolean = false) {
        StandInStore.set(path, data, merge)
    }

    /** Fails with NOT_FOUND when the document does not exist. */
    suspend fun update(data: Map<String, Any?>) {
        StandInStore.update(path, data)
    }

    /** A missing document is not an error. */
    suspend fun delete() {
        StandInStore.delete(path)
    }

    /** Cold: emits at once (exists == false when missing) and after each change to this document. */
    val snapshots: Flow<DocumentSnapshot>
        get() = StandInStore.version.map { DocumentSnapshot(id, path, StandInStore.read(path)) }.distinctUntilChanged()
}

class DocumentSnapshot internal constructor(
    val id: String,
    private val path: String,
    @PublishedApi internal val fields: Map<String, Any?>?,
) {
    val exists: Boolean
        get() = fields != null

    @PublishedApi
    internal fun rawField(field: String): Any? {
        val data = fields ?: return null
        if (data.containsKey(field) || '.' !in field) return data[field]
        // A dotted name is a path into nested maps.
        var current: Any? = data
        for (part in field.split('.')) current = (current as? Map<*, *>)?.get(part) ?: return null
        return current
    }

    inline fun <reified T> get(
        field: String,
        serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE,
    ): T = StandInDecoding.decodeType(rawField(field), typeOf<T>()) as T

    fun <T> get(
        field: String,
        strategy: DeserializationStrategy<T>,
        serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE,
    ): T = StandInDecoding.decode(rawField(field), strategy)

    inline fun <reified T> data(
        serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE,
    ): T = StandInDecoding.decodeType(fields, typeOf<T>()) as T

    override fun equals(other: Any?): Boolean =
        other is DocumentSnapshot && other.path == path && other.fields == fields

    override fun hashCode(): Int = path.hashCode() * 31 + (fields?.hashCode() ?: 0)

    override fun toString(): String = "DocumentSnapshot($path, exists=$exists)"
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    override fun equals(other: Any?): Boolean = other is QuerySnapshot && other.documents == documents
    override fun hashCode(): Int = documents.hashCode()
    override fun toString(): String = "QuerySnapshot(${documents.size} documents)"
}

// ---- value order and equality (Firestore's type order, then value) ---------------------------

private fun typeRank(v: Any?): Int = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is String -> 3
    is List<*> -> 4
    is Map<*, *> -> 5
    else -> 6
}

private fun compareValues(a: Any?, b: Any?): Int {
    val ra = typeRank(a)
    val rb = typeRank(b)
    if (ra != rb) return ra.compareTo(rb)
    return when (a) {
        null -> 0
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> compareNumbers(a, b as Number)
        is String -> StandInStore.compareUtf8(a, b as String)
        is List<*> -> {
            val lb = b as List<*>
            for (i in 0 until minOf(a.size, lb.size)) {
                val c = compareValues(a[i], lb[i])
                if (c != 0) return c
            }
            a.size.compareTo(lb.size)
        }
        else -> 0
    }
}

private fun compareNumbers(a: Number, b: Number): Int =
    if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo(b.toDouble())

private fun valuesEqual(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) compareNumbers(a, b) == 0 else a == b
