/*
 * Covers catalogue items: create, update and delete through OfficeCatalogRepository, and stub
 * items derived from site plans. Each write is awaited by observing the catalogue until the change
 * appears, and items arrive sorted by description. loadOfficePlanCatalogRows writes stub items
 * into the same catalogue, and a second call must return the same rows without adding more.
 */
package com.draleria.shared.data

import com.draleria.shared.StandInRule
import com.draleria.shared.model.CatalogItem
import com.draleria.shared.within
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OfficeCatalogRepositoryTest {
    @get:Rule
    val standIn = StandInRule()

    private val repo = OfficeCatalogRepository()

    @Test
    fun `catalogue items are created, updated, deleted and observed by description`() = runBlocking {
        // The description is trimmed on create, and priceUpdatedAtMillis is stamped.
        val id = repo.createItem(CatalogItem(kind = "material", description = " Caja de registro ", defaultPrice = 2.5, unit = "ud"))
            .getOrThrow()
        val withNew = repo.observeCatalog().within { list -> list.any { it.id == id } }
        assertEquals(
            listOf("Base enchufe schuko", "Cable 2,5 mm² (m)", "Caja de registro", "Hora de oficial electricista", "Pack electricidad baño"),
            withNew.map { it.description },
        )
        val created = withNew.single { it.id == id }
        assertTrue(created.priceUpdatedAtMillis > 0L)

        repo.updateItem(created.copy(defaultPrice = 3.0, notes = "Empotrar")).getOrThrow()
        val updated = repo.observeCatalog().within { list -> list.any { it.id == id && it.defaultPrice == 3.0 } }
        // The update changes only the price and notes; every other field, including the stamp,
        // round-trips.
        assertEquals(created.copy(defaultPrice = 3.0, notes = "Empotrar"), updated.single { it.id == id })

        repo.deleteItem(id).getOrThrow()
        // After the delete, only the four seeded items remain.
        assertEquals(4, repo.observeCatalog().within { list -> list.none { it.id == id } }.size)
    }

    @Test
    fun `plan catalogue rows add stub items for the plan's symbols, once`() = runBlocking {
        // b-draft-bano's plan proposes a "socket_water" and a "light".
        val rows = loadOfficePlanCatalogRows().getOrThrow()
        assertEquals(
            setOf("Base estanca", "Colocación de Base estanca", "Punto de luz", "Colocación de Punto de luz"),
            rows.map { it.item.description }.toSet(),
        )
        assertTrue(rows.all { it.item.id.startsWith("plan-cat-") && it.category == "Electricidad" })
        val catalog = repo.getCatalogItemsOnce().getOrThrow()
        // Four seeded items plus the four stubs make eight.
        assertEquals(8, catalog.size)
        assertTrue(catalog.map { it.id }.containsAll(rows.map { it.item.id }))

        // A second call returns equal rows and leaves the catalogue at eight, so stubs are added
        // once per symbol.
        assertEquals(rows, loadOfficePlanCatalogRows().getOrThrow())
        assertEquals(8, repo.getCatalogItemsOnce().getOrThrow().size)
    }
}
