/*
 * Checks that OfficeClientRepository refuses a blank name with a Spanish message and trims names
 * and phones on create and update. observeClients must list the new client among the three seeded
 * ones in name order. The update replaces the stored client as a whole, as the final full-object
 * comparison shows.
 */
package com.draleria.shared.data

import com.draleria.shared.StandInRule
import com.draleria.shared.model.Client
import com.draleria.shared.within
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals

class OfficeClientRepositoryTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun `clients are created, updated and observed in name order, a blank name refused`() = runBlocking {
        val repo = OfficeClientRepository()
        // Three spaces count as a blank name once trimmed, so creation is refused.
        assertEquals("Indica el nombre del cliente.", repo.createClient(Client(name = "   ")).exceptionOrNull()?.message)

        val id = repo.createClient(Client(name = " Alba Torres ", phone = "600", city = "Huesca")).getOrThrow()
        repo.updateClient(Client(id = id, name = "Alba Torres", phone = " 600999000 ", city = "Huesca")).getOrThrow()

        // Waits for the updated phone, trimmed, before reading the sorted list.
        val clients = repo.observeClients().within { list -> list.any { it.id == id && it.phone == "600999000" } }
        assertEquals(
            listOf("Alba Torres", "Comunidad Calle Delicias 14", "Jorge Sánchez", "Marta Ruiz"),
            clients.map { it.name },
        )
        // Equality with a fresh Client shows that the update keeps only what it was given,
        // trimmed, and fills nothing else.
        assertEquals(Client(id = id, name = "Alba Torres", phone = "600999000", city = "Huesca"), clients.first())
    }
}
