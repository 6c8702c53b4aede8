// Stand-in for the postal-code services that data/PostalCodeLookup_jvm.kt asks (Zippopotam and
// Nominatim), which can't be reached here: a small HTTP server on the loopback interface, on a
// free port, answering the same request paths from the table stubs/postal-codes.tsv (on the
// classpath as /postal-codes.tsv):
//   GET /es/{code}                          Zippopotam: {"post code", "places": [{"place name"}]}, 404 when unknown
//   GET /search?postalcode={code}&…         Nominatim structured search: [{"display_name", "address": {…}}], [] when unknown
//   GET /search?q={code}, España&…          Nominatim free-text search, the same answer
// useForLookup() points the lookup's settings (`oficina.zippopotamBaseUrl`,
// `oficina.nominatimBaseUrl`) at it.
package com.draleria.stubs.postal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** One line of the table: a postal code, its place and its province. */
data class StandInPostalPlace(val code: String, val place: String, val province: String)

class StandInPostalServer private constructor(private val server: HttpServer) : AutoCloseable {
    /** The address both services are answered under, e.g. http://127.0.0.1:41234. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Points the lookup's base-address settings at this server. */
    fun useForLookup() {
        System.setProperty("oficina.zippopotamBaseUrl", baseUrl)
        System.setProperty("oficina.nominatimBaseUrl", baseUrl)
    }

    override fun close() = server.stop(0)

    companion object {
        /** The table, read once from the classpath. */
        val places: Map<String, StandInPostalPlace> by lazy {
            val text = StandInPostalServer::class.java.getResourceAsStream("/postal-codes.tsv")
                ?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                ?: error("postal-codes.tsv is not on the classpath")
            text.lines()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split('\t') }
                .associate { (code, place, province) -> code to StandInPostalPlace(code, place, province) }
        }

        /** Starts a server on a free loopback port. */
        fun start(): StandInPostalServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/es/") { exchange -> answer(exchange, ::zippopotam) }
            server.createContext("/search") { exchange -> answer(exchange, ::nominatim) }
            server.start()
            return StandInPostalServer(server)
        }

        // A failure is printed and answered with 500, so the lookup sees a failed request.
        private fun answer(exchange: HttpExchange, handler: (HttpExchange) -> Unit) {
            try {
                handler(exchange)
            } catch (e: Throwable) {
                e.printStackTrace()
                runCatching { reply(exchange, 500, "{}") }
            } finally {
                exchange.close()
            }
        }

        private fun zippopotam(exchange: HttpExchange) {
            val place = places[exchange.requestURI.path.removePrefix("/es/")]
            if (place == null) {
                // The real service answers an unknown code with 404 and an empty object.
                reply(exchange, 404, "{}")
                return
            }
            val body = buildJsonObject {
                put("post code", place.code)
                put("country", "Spain")
                put("country abbreviation", "ES")
                putJsonArray("places") {
                    add(buildJsonObject {
                        put("place name", place.place)
                        put("state", place.province)
                    })
                }
            }
            reply(exchange, 200, body.toString())
        }

        private fun nominatim(exchange: HttpExchange) {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 } }
                .associate { (k, v) -> k to URLDecoder.decode(v, StandardCharsets.UTF_8) }
            // The structured search names the code; the free-text one starts with it ("50006, España").
            val code = query["postalcode"] ?: query["q"]?.takeWhile { it.isDigit() }
            val place = code?.let { places[it] }
            val body = if (place == null) JsonArray(emptyList()) else buildJsonArray {
                add(buildJsonObject {
                    put("display_name", "${place.code}, ${place.place}, ${place.province}, España")
                    putJsonObject("address") {
                        put("postcode", place.code)
                        put("city", place.place)
                        put("province", place.province)
                        put("country", "España")
                        put("country_code", "es")
                    }
                })
            }
            reply(exchange, 200, body.toString())
        }

        private fun reply(exchange: HttpExchange, status: Int, body: String) {
            val bytes = body.toByteArray(StandardCharsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
