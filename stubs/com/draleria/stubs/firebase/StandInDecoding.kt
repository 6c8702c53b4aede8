// Stand-in for the Firebase SDK (its servers can't be reached): decoding of stored values into
// the types the data layer asks for (reified get<T>(field), get(field, strategy), data<T>(),
// callable payloads), with the SDK decoder's number coercions:
//   get<Long?> on a Double truncates, get<Double?> on a Long converts, Int fields accept Long,
//   get<String?> on a non-string gives toString(), get<Boolean?> on a number gives != 0.
// The stored value (Map/List/String/Long/Double/Boolean/null) is shaped into a JsonElement that
// follows the target's descriptor, then decoded leniently: unknown keys are ignored and missing
// or null keys take the data-class defaults.
package com.draleria.stubs.firebase

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import kotlin.reflect.KType

object StandInDecoding {
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        encodeDefaults = true
    }

    /** Decodes a stored value with [strategy], applying the SDK's coercions. */
    fun <T> decode(value: Any?, strategy: DeserializationStrategy<T>): T =
        json.decodeFromJsonElement(strategy, shape(value, strategy.descriptor))

    /**
     * Decodes a stored value into [type]. `Any`, `Map<String, Any?>` and `List<Any?>` come back
     * as the stored Kotlin values (no serializer exists for Any).
     */
    fun decodeType(value: Any?, type: KType): Any? {
        if (value == null && type.isMarkedNullable) return null
        if (isRaw(type)) {
            return value ?: throw IllegalStateException("Value is null but type $type is not nullable")
        }
        @Suppress("UNCHECKED_CAST")
        return decode(value, serializer(type) as DeserializationStrategy<Any?>)
    }

    private fun isRaw(type: KType): Boolean = when (type.classifier) {
        Any::class -> true
        Map::class, MutableMap::class -> type.arguments.getOrNull(1)?.type.let { it == null || it.classifier == Any::class }
        List::class, MutableList::class, Collection::class, Iterable::class ->
            type.arguments.getOrNull(0)?.type.let { it == null || it.classifier == Any::class }
        else -> false
    }

    /** Encodes a value with [strategy] into the stored kinds (maps, lists, Long, Double, ...). */
    fun <T> encode(value: T, strategy: SerializationStrategy<T>): Any? =
        StandInStore.fromJson(json.encodeToJsonElement(strategy, value))

    /** Encodes a value whose static type is [type]; plain maps/lists/primitives pass through. */
    fun encodeType(value: Any?, type: KType): Any? {
        if (value == null) return null
        if (isRaw(type) || value is Map<*, *> || value is String || value is Number || value is Boolean) {
            return StandInStore.normalize(value)
        }
        @Suppress("UNCHECKED_CAST")
        return encode(value, serializer(type) as SerializationStrategy<Any?>)
    }

    private fun shape(value: Any?, d: SerialDescriptor): JsonElement {
        if (value == null) return JsonNull
        if (d.isInline) return shape(value, d.getElementDescriptor(0))
        return when (val kind: SerialKind = d.kind) {
            PrimitiveKind.STRING -> JsonPrimitive(value as? String ?: value.toString())
            PrimitiveKind.CHAR -> JsonPrimitive((value as? String ?: value.toString()).take(1))
            PrimitiveKind.LONG -> when (value) {
                is Number -> JsonPrimitive(value.toLong())
                else -> StandInStore.toJson(value)
            }
            PrimitiveKind.INT -> when (value) {
                is Number -> JsonPrimitive(value.toLong().toInt())
                else -> StandInStore.toJson(value)
            }
            PrimitiveKind.SHORT -> when (value) {
                is Number -> JsonPrimitive(value.toLong().toInt().toShort())
                else -> StandInStore.toJson(value)
            }
            PrimitiveKind.BYTE -> when (value) {
                is Number -> JsonPrimitive(value.toLong().toInt().toByte())
                else -> StandInStore.toJson(value)
            }
            PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> when (value) {
                is Number -> JsonPrimitive(value.toDouble())
                else -> StandInStore.toJson(value)
            }
            PrimitiveKind.BOOLEAN -> when (value) {
                is Boolean -> JsonPrimitive(value)
                is Long -> JsonPrimitive(value != 0L)
                is Double -> JsonPrimitive(value != 0.0)
                is Number -> JsonPrimitive(value.toDouble() != 0.0)
                else -> StandInStore.toJson(value)
            }
            SerialKind.ENUM -> JsonPrimitive(value as? String ?: value.toString())
            StructureKind.LIST -> when (value) {
                is Iterable<*> -> JsonArray(value.map { shape(it, d.getElementDescriptor(0)) })
                else -> StandInStore.toJson(value)
            }
            StructureKind.MAP -> when (value) {
                is Map<*, *> -> JsonObject(
                    value.entries.associate { (k, v) -> k.toString() to shape(v, d.getElementDescriptor(1)) }
                )
                else -> StandInStore.toJson(value)
            }
            StructureKind.CLASS, StructureKind.OBJECT -> when (value) {
                is Map<*, *> -> JsonObject(
                    value.entries.associate { (k, v) ->
                        val name = k.toString()
                        val index = d.getElementIndex(name)
                        name to if (index >= 0) shape(v, d.getElementDescriptor(index)) else StandInStore.toJson(v)
                    }
                )
                else -> StandInStore.toJson(value)
            }
            // Contextual and polymorphic kinds: the stored value as it is.
            else -> StandInStore.toJson(value)
        }
    }
}
