package com.draleria.shared.data

import com.draleria.stubs.postal.StandInPostalServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import kotlin.test.Test
import kotlin.test.assertEquals

/** The lookup's order of services and its failure, against the postal stand-in. */
class PostalCodeLookupTest {
    private lateinit var postal: StandInPostalServer

    @Before fun start() { postal = StandInPostalServer.start().also { it.useForLookup() } }

    @After fun stop() {
        postal.close()
        System.clearProperty("oficina.zippopotamBaseUrl")
        System.clearProperty("oficina.nominatimBaseUrl")
    }

    @Test
    fun `Zippopotam unreachable falls back to Nominatim, non-digits are dropped, an unknown code fails`() = runBlocking {
        // Nothing listens on port 1, so the first service fails and the second one answers.
        System.setProperty("oficina.zippopotamBaseUrl", "http://127.0.0.1:1")
        assertEquals("Madrid", lookupSpanishPostalCity("28 001").getOrThrow())
        assertEquals(
            "No se encontró población para el CP 99999.",
            lookupSpanishPostalCity("99999").exceptionOrNull()?.message,
        )
    }
}
