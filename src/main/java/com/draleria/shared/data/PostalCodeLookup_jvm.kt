/*
 * Turns a Spanish postal code into a town name on the JVM by querying public HTTP services in
 * turn: Zippopotam first, then Nominatim with a structured query and a free-text query. Each
 * service's JSON reply is searched with regular expressions rather than parsed, and the captured
 * text is unescaped with decodeJsonStringEscapes. The first non-blank name found is passed through
 * normalizeCityName. All network work runs on Dispatchers.IO, and every failure along the way
 * becomes null until the final Result is built.
 */
package com.draleria.shared.data

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val USER_AGENT = "PresupuestosOficina/1.0 (desktop; contact local)"

// The services' base addresses are settings (Java system properties) that default to the real ones.
private fun zippopotamBaseUrl() =
    System.getProperty("oficina.zippopotamBaseUrl")?.takeIf { it.isNotBlank() } ?: "https://api.zippopotam.us"
private fun nominatimBaseUrl() =
    System.getProperty("oficina.nominatimBaseUrl")?.takeIf { it.isNotBlank() } ?: "https://nominatim.openstreetmap.org"

/**
 * The capture group accepts any backslash-escaped character, so an escaped quote inside the value
 * does not end the match; the captured text still holds raw escapes.
 */
private val PLACE_NAME_REGEX = Regex("\"place name\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
/**
 * [^}]* stops at the first closing brace, so this captures only a flat address object, and find
 * takes the one from the first result.
 */
private val ADDRESS_BLOCK_REGEX = Regex("\"address\"\\s*:\\s*\\{([^}]*)\\}")
private val JSON_CITY_FIELD = Regex("\"city\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
private val JSON_TOWN_FIELD = Regex("\"town\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
private val JSON_VILLAGE_FIELD = Regex("\"village\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
private val JSON_MUNICIPALITY_FIELD = Regex("\"municipality\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
private val JSON_DISPLAY_NAME = Regex("\"display_name\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")

/**
 * Non-digits are dropped first, so "28 001" becomes "28001". Exceptions from either service are
 * swallowed by runCatching, so only the final failure reaches the caller.
 */
suspend fun lookupSpanishPostalCity(postalCode: String): Result<String> =
    withContext(Dispatchers.IO) {
        val cp = postalCode.filter { it.isDigit() }
        if (cp.length != 5) {
            return@withContext Result.failure(IllegalArgumentException("El código postal debe tener 5 dígitos."))
        }

        val fromZippo = runCatching { lookupViaZippopotam(cp) }.getOrNull()
        if (!fromZippo.isNullOrBlank()) {
            return@withContext Result.success(fromZippo.normalizeCityName())
        }

        val fromNominatim = runCatching { lookupViaNominatim(cp) }.getOrNull()
        if (!fromNominatim.isNullOrBlank()) {
            return@withContext Result.success(fromNominatim.normalizeCityName())
        }

        Result.failure(IllegalStateException("No se encontró población para el CP $cp."))
    }

private fun lookupViaZippopotam(cp: String): String? {
    val body = httpGet(
        url = "${zippopotamBaseUrl()}/es/$cp",
        accept = "application/json",
        userAgent = USER_AGENT,
    ) ?: return null

    // Only the first "place name" in the reply is used when the code covers several places.
    val raw = PLACE_NAME_REGEX.find(body)?.groupValues?.getOrNull(1) ?: return null
    return raw.decodeJsonStringEscapes().trim().takeIf { it.isNotBlank() }
}

/**
 * Consulta primero Nominatim por código postal estructurado y, si no hay resultado, con una consulta libre.
 */
private fun lookupViaNominatim(cp: String): String? {
    val encodedCp = URLEncoder.encode(cp, StandardCharsets.UTF_8)
    val byPostal = httpGet(
        url = "${nominatimBaseUrl()}/search?" +
            "postalcode=$encodedCp&country=Spain&format=json&addressdetails=1&limit=5",
        accept = "application/json",
        userAgent = USER_AGENT,
    )
    // The free-text query is sent only when the structured search yields no usable name.
    extractNominatimCity(byPostal)?.let { return it }

    // Respaldo con query libre (mismo CP + España)
    val q = URLEncoder.encode("$cp, España", StandardCharsets.UTF_8)
    val byQuery = httpGet(
        url = "${nominatimBaseUrl()}/search?" +
            "q=$q&countrycodes=es&format=json&addressdetails=1&limit=5",
        accept = "application/json",
        userAgent = USER_AGENT,
    )
    return extractNominatimCity(byQuery)
}

private fun extractNominatimCity(body: String?): String? {
    // "[]" is an empty result array, and it is rejected before any regex runs.
    if (body.isNullOrBlank() || body == "[]") return null

    // If no address block matches, the field searches fall back to the whole body.
    val addressBlock = ADDRESS_BLOCK_REGEX.find(body)?.groupValues?.getOrNull(1) ?: body
    // All the finds run eagerly as arguments, and their order sets the priority. For display_name,
    // only the text before the first comma is kept.
    val candidates = sequenceOf(
        JSON_CITY_FIELD.find(addressBlock)?.groupValues?.getOrNull(1),
        JSON_TOWN_FIELD.find(addressBlock)?.groupValues?.getOrNull(1),
        JSON_VILLAGE_FIELD.find(addressBlock)?.groupValues?.getOrNull(1),
        JSON_MUNICIPALITY_FIELD.find(addressBlock)?.groupValues?.getOrNull(1),
        JSON_CITY_FIELD.find(body)?.groupValues?.getOrNull(1),
        JSON_TOWN_FIELD.find(body)?.groupValues?.getOrNull(1),
        JSON_DISPLAY_NAME.find(body)?.groupValues?.getOrNull(1)
            ?.substringBefore(',')?.trim(),
    )

    return candidates
        .filterNotNull()
        .map { it.decodeJsonStringEscapes().trim() }
        .firstOrNull {
            // Purely numeric values are rejected. For example, a display_name of "28001, Madrid,
            // …" yields "28001", which is skipped.
            it.isNotBlank() && !it.all { ch -> ch.isDigit() }
        }
}

/**
 * A non-2xx status or an exception while reading yields null. An exception from URI parsing or
 * from opening the connection propagates to the callers' runCatching.
 */
private fun httpGet(url: String, accept: String, userAgent: String): String? {
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("Accept", accept)
    connection.setRequestProperty("Accept-Charset", "UTF-8")
    connection.setRequestProperty("User-Agent", userAgent)
    return try {
        // The early return still runs finally, so the connection is always disconnected after the
        // try starts.
        if (connection.responseCode !in 200..299) return null
        connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
    } catch (_: Exception) {
        null
    } finally {
        connection.disconnect()
    }
}

/**
 * Whitespace runs collapse to one space and only each word's first letter is raised, so "san
 * sebastián" becomes "San Sebastián" and "MADRID" stays unchanged.
 */
private fun String.normalizeCityName(): String {
    val collapsed = replace(Regex("\\s+"), " ").trim()
    return collapsed.split(' ').joinToString(" ") { word ->
        word.replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase() else ch.toString()
        }
    }
}

private fun String.decodeJsonStringEscapes(): String {
    // Text without a backslash is returned unchanged.
    if (!contains('\\')) return this
    val out = StringBuilder(length)
    var i = 0
    while (i < length) {
        val c = this[i]
        // A trailing lone backslash fails this check and is copied as is.
        if (c == '\\' && i + 1 < length) {
            val n = this[i + 1]
            when (n) {
                '"', '/', '\\' -> {
                    out.append(n)
                    i += 2
                    continue
                }
                'n' -> {
                    out.append('\n')
                    i += 2
                    continue
                }
                'r' -> {
                    out.append('\r')
                    i += 2
                    continue
                }
                't' -> {
                    out.append('\t')
                    i += 2
                    continue
                }
                'u' -> {
                    if (i + 5 < length) {
                        val hex = substring(i + 2, i + 6)
                        hex.toIntOrNull(16)?.let {
                            out.append(it.toChar())
                            i += 6
                            continue
                        }
                    }
                }
            }
        }
        // Unrecognised escapes keep their backslash, and the following character is copied on the
        // next pass.
        out.append(c)
        i++
    }
    return out.toString()
}
