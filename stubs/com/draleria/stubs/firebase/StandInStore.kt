// Stand-in for the Firebase SDK: the Firebase servers can't be reached, so this in-process
// document store takes their place. It holds every Firestore document and the sign-in accounts in
// ONE JSON file, named by the setting `oficina.store` (Java system property), else the env var
// OFICINA_STORE, else ${user.home}/.oficina-desktop/store.json. When that file does not exist the
// store starts from the seed `/firebase-seed.json` on the classpath (shipped as
// stubs/firebase-seed.json) and every write is saved back to the file.
//
// File shape:
//   { "accounts": [ { "uid": "...", "email": "...", "password": "..." } ],
//     "documents": { "users/{uid}": { ...fields }, "users/{uid}/budgets/{id}": { ... } } }
// Values are JSON objects/arrays/strings/numbers/booleans/null; integers are kept as Long and
// decimals as Double, as Firestore does.
//
// Tests restart the store from a given file with StandInStore.open(path) (this also signs out).
package com.draleria.stubs.firebase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.TreeMap

/** One sign-in account held in the store file. */
data class StandInAccount(val uid: String, val email: String, val password: String)

/** An error carrying a Firebase-like code word in its message (e.g. "NOT_FOUND: ..."). */
class StandInFirebaseException(val code: String, detail: String) : Exception("$code: $detail")

object StandInStore {
    private val lock = Any()
    private val prettyJson = Json { prettyPrint = true }

    private var file: Path? = null
    private var loaded = false
    private var documents = TreeMap<String, Map<String, Any?>>()
    private var accounts = listOf<StandInAccount>()

    private val _version = MutableStateFlow(0L)

    /** Bumped after every write (and on open); snapshot listeners re-read on each change. */
    val version: StateFlow<Long> = _version.asStateFlow()

    /** The store file named by the settings. */
    fun defaultStorePath(): Path = setting("oficina.store", "OFICINA_STORE")
        ?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.home"), ".oficina-desktop", "store.json")

    /** The store file in use (opens the default one if none is open yet). */
    val storePath: Path
        get() = synchronized(lock) { ensureLoaded(); file!! }

    /**
     * Restarts the in-process store from [path] (the seed is written there first when it does
     * not exist) and signs out. Tests call this to start from a known file.
     */
    fun open(path: Path = defaultStorePath()) {
        synchronized(lock) {
            file = path
            loadFrom(path)
            loaded = true
        }
        dev.gitlive.firebase.auth.standInSignOut()
        _version.update { it + 1 }
    }

    internal fun ensureLoaded() {
        if (loaded) return
        val path = defaultStorePath()
        file = path
        loadFrom(path)
        loaded = true
    }

    private fun loadFrom(path: Path) {
        val root: JsonObject = if (Files.exists(path)) {
            Json.parseToJsonElement(Files.readString(path)).jsonObject
        } else {
            val seed = StandInStore::class.java.getResourceAsStream("/firebase-seed.json")
                ?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: Paths.get("stubs", "firebase-seed.json").takeIf { Files.exists(it) }?.let { Files.readString(it) }
                ?: """{"accounts":[],"documents":{}}"""
            Json.parseToJsonElement(seed).jsonObject
        }
        val docs = TreeMap<String, Map<String, Any?>>()
        (root["documents"] as? JsonObject)?.forEach { (docPath, value) ->
            @Suppress("UNCHECKED_CAST")
            docs[docPath.trim('/')] = (fromJson(value) as? Map<String, Any?>) ?: emptyMap()
        }
        documents = docs
        accounts = (root["accounts"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            StandInAccount(
                uid = (o["uid"] as? JsonPrimitive)?.content ?: return@mapNotNull null,
                email = (o["email"] as? JsonPrimitive)?.content.orEmpty(),
                password = (o["password"] as? JsonPrimitive)?.content.orEmpty(),
            )
        }.orEmpty()
        if (!Files.exists(path)) save()
    }

    private fun save() {
        val path = file ?: return
        val root = JsonObject(
            mapOf(
                "accounts" to JsonArray(accounts.map {
                    JsonObject(
                        mapOf(
                            "uid" to JsonPrimitive(it.uid),
                            "email" to JsonPrimitive(it.email),
                            "password" to JsonPrimitive(it.password),
                        )
                    )
                }),
                "documents" to JsonObject(documents.mapValues { toJson(it.value) }),
            )
        )
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = path.resolveSibling(path.fileName.toString() + ".tmp")
        Files.writeString(tmp, prettyJson.encodeToString(JsonElement.serializer(), root))
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    // ---- reads -------------------------------------------------------------------------------

    internal fun account(email: String): StandInAccount? = synchronized(lock) {
        ensureLoaded()
        accounts.firstOrNull { it.email.trim().equals(email.trim(), ignoreCase = true) }
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) {
        ensureLoaded()
        documents[path]
    }

    /** Documents directly in the collection at [collectionPath], in document-id order. */
    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        ensureLoaded()
        val prefix = "$collectionPath/"
        documents.subMap(prefix, true, "${collectionPath}0", false)
            .filterKeys { key -> key.indexOf('/', prefix.length) < 0 }
            .map { (key, value) -> key.substring(prefix.length) to value }
            .sortedWith { a, b -> compareUtf8(a.first, b.first) }
    }

    // ---- writes ------------------------------------------------------------------------------

    internal fun set(path: String, data: Map<String, Any?>, merge: Boolean) {
        val fields = normalizeMap(data)
        write {
            documents[path] = if (merge) deepMerge(documents[path].orEmpty(), fields) else fields
        }
    }

    // set(merge = true) merges nested maps field by field, as Firestore does.
    private fun deepMerge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(old)
        new.forEach { (k, v) ->
            val before = out[k]
            @Suppress("UNCHECKED_CAST")
            out[k] = if (before is Map<*, *> && v is Map<*, *>) {
                deepMerge(before as Map<String, Any?>, v as Map<String, Any?>)
            } else v
        }
        return out
    }

    internal fun update(path: String, data: Map<String, Any?>) {
        val fields = normalizeMap(data)
        write {
            val current = documents[path]
                ?: throw StandInFirebaseException("NOT_FOUND", "No document to update: $path")
            documents[path] = current + fields
        }
    }

    internal fun delete(path: String) {
        write { documents.remove(path) }
    }

    /** Runs [block] on the documents under the lock, saves the file, then wakes the listeners. */
    internal fun <R> write(block: () -> R): R {
        val result = synchronized(lock) {
            ensureLoaded()
            val r = block()
            save()
            r
        }
        _version.update { it + 1 }
        return result
    }

    // ---- values ------------------------------------------------------------------------------

    /** Turns a written Kotlin value into the stored kinds: Map/List/String/Long/Double/Boolean/null. */
    internal fun normalize(value: Any?): Any? = when (value) {
        null -> null
        is String -> value
        is Boolean -> value
        is Long -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Double -> value
        is Float -> value.toDouble()
        is Number -> value.toDouble()
        is Char -> value.toString()
        is Enum<*> -> value.name
        is Map<*, *> -> normalizeMap(value)
        is Iterable<*> -> value.map { normalize(it) }
        is Array<*> -> value.map { normalize(it) }
        is IntArray -> value.map { it.toLong() }
        is LongArray -> value.toList()
        is DoubleArray -> value.toList()
        is FloatArray -> value.map { it.toDouble() }
        is BooleanArray -> value.toList()
        else -> throw IllegalArgumentException("INVALID_ARGUMENT: unsupported value type ${value::class.qualifiedName}")
    }

    internal fun normalizeMap(map: Map<*, *>): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        map.forEach { (k, v) -> out[k.toString()] = normalize(v) }
        return out
    }

    /** JSON to stored value; integers become Long, decimals Double. */
    fun fromJson(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> LinkedHashMap<String, Any?>().also { m -> element.forEach { (k, v) -> m[k] = fromJson(v) } }
        is JsonArray -> element.map { fromJson(it) }
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.booleanOrNull != null && (element.content == "true" || element.content == "false") ->
                element.content == "true"
            else -> {
                val text = element.content
                val isIntegral = text.none { it == '.' || it == 'e' || it == 'E' }
                if (isIntegral) text.toLongOrNull() ?: text.toDouble() else text.toDouble()
            }
        }
    }

    /** Stored value to JSON, keeping the number kinds (a Double always carries a decimal point). */
    fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value.toLong())
        is Double -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value.toDouble())
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    /** Firestore string order: by UTF-8 bytes, which is the code point order. */
    fun compareUtf8(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            if (ca != cb) return ca.compareTo(cb)
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        return (a.length - i).compareTo(b.length - j)
    }

    /** Reads a setting: Java system property first, then the environment variable. */
    fun setting(property: String, env: String?): String? =
        System.getProperty(property)?.takeIf { it.isNotBlank() }
            ?: env?.let { System.getenv(it) }?.takeIf { it.isNotBlank() }
}
