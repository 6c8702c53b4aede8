/*
 * Drives the catalogue section end to end: the program starts, the owner signs in through the
 * sign-in screen, and the test opens Catálogo de precios. The cases cover the kind tabs with their
 * counts and order, the stale price hint, and creating, editing and deleting labour, material and
 * pack items, with the stored values read back. They also cover the Planos tab splitting plan
 * concepts by price, and CatalogPriceRow's hints composed on their own.
 */
package com.draleria.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeCatalogRepository
import com.draleria.shared.model.CatalogItem
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CatalogPaneTest {
    /**
     * Without the rule's sign-in, openCatalog signs in through the UI.
     */
    @get:Rule(order = 0) val standIn = StandInRule(signInAsOwner = false)
    @get:Rule(order = 1) val ui = createComposeRule()

    private fun openCatalog() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        ui.openSection("Catálogo de precios")
        // The labour item shows once the list has loaded on the first tab.
        ui.waitForText("Hora de oficial electricista")
    }

    private fun click(text: String) = ui.onNodeWithText(text).performClick()
    // The form scrolls inside its panel, so its button may sit below the window's edge.
    private fun save() = ui.onNodeWithText("Guardar").performScrollTo().performClick()
    private fun type(label: String, text: String) = ui.onNodeWithText(label).performTextInput(text)
    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    private fun stored() = runBlocking { OfficeCatalogRepository().getCatalogItemsOnce().getOrThrow() }
    /**
     * Polls the stored catalogue until test holds, failing after UI_TIMEOUT, then reads it once
     * more for the return value.
     */
    private fun storedWhen(test: (List<CatalogItem>) -> Boolean): List<CatalogItem> {
        ui.waitUntil(UI_TIMEOUT) { test(stored()) }
        return stored()
    }

    @Test
    fun seedItemsListInDescriptionOrderByKindWithTheStalePriceHint() {
        openCatalog()
        // Material items stay hidden until their tab is chosen.
        assertFalse(ui.exists("Base enchufe schuko"))
        click("Material (2)")
        ui.waitForText("Base enchufe schuko")
        // A smaller y means higher on screen, so Base enchufe is listed before Cable.
        assertTrue(top("Base enchufe schuko") < top("Cable 2,5 mm² (m)"))
        assertFalse(ui.exists("Hora de oficial electricista"))
        // Base enchufe's price dates from 11/11/2025, more than six months ago.
        ui.onNodeWithText("Precio sin revisar desde 11/11/2025").assertExists()
        click("Packs (1)")
        ui.waitForText("Pack electricidad baño")
        // A pack row sums up its category and its three price tiers.
        ui.onNodeWithText("Electricidad · Básico 240 € · Medio 310 € · Gama alta 420 €").assertExists()
        assertFalse(ui.exists("Cable 2,5 mm² (m)"))
    }

    @Test
    fun itemsAreCreatedEditedAndDeletedAndABlankDescriptionIsRefused() {
        openCatalog()
        click("Nuevo")
        save()
        // Saving the empty form shows the missing-description message.
        ui.waitForText("Indica la descripción.")
        type("Descripción", "Montaje de lámpara")
        // The comma decimal 1,5 is read as 1.5, as the stored values below confirm.
        type("Horas por unidad", "1,5")
        type("Precio de venta (€)", "48")
        save()
        ui.waitForText("Guardado")

        click("Material (2)")
        click("Nuevo")
        type("Descripción", "Caja de registro")
        type("Precio de venta (€)", "2,5")
        type("Precio de compra (€)", "1,2")
        type("Unidad", "ud")
        save()
        ui.waitForText("Guardado")

        click("Packs (1)")
        click("Nuevo")
        type("Descripción", "Pack cocina")
        type("Precio básico (€)", "300")
        type("Precio medio (€)", "400")
        type("Precio gama alta (€)", "550")
        save()
        ui.waitForText("Guardado")
        val created = storedWhen { list -> list.any { it.description == "Pack cocina" } }.associateBy { it.description }
        assertEquals(CatalogItem.KIND_LABOR to listOf(1.5, 48.0), created.getValue("Montaje de lámpara").let { it.kind to listOf(it.defaultHours, it.defaultPrice) })
        assertEquals(listOf(2.5, 1.2), created.getValue("Caja de registro").let { listOf(it.defaultPrice, it.purchasePrice) })
        // A pack keeps its three tier prices and a default price of 0.
        assertEquals(listOf(300.0, 400.0, 550.0, 0.0), created.getValue("Pack cocina").let { listOf(it.priceBasic, it.priceMid, it.priceHigh, it.defaultPrice) })

        // A new price clears the stale hint.
        click("Material (3)")
        click("Base enchufe schuko")
        ui.onNodeWithText("Precio de venta (€)").performTextReplacement("6,8")
        save()
        ui.waitUntil(UI_TIMEOUT) { !ui.exists("Precio sin revisar desde 11/11/2025") }
        val edited = storedWhen { list -> list.any { it.defaultPrice == 6.8 } }.single { it.id == "cat-base-enchufe" }
        // The edit set priceUpdatedAtMillis within the last minute.
        assertTrue(System.currentTimeMillis() - edited.priceUpdatedAtMillis < 60_000)

        // The delete icon is picked through its parent row's text, since every row has one; a
        // confirmation dialog follows.
        ui.onNode(hasContentDescription("Eliminar") and hasParent(hasText("Cable 2,5 mm² (m)"))).performClick()
        ui.waitForText("Eliminar del catálogo")
        click("Eliminar")
        ui.waitUntil(UI_TIMEOUT) { !ui.exists("Cable 2,5 mm² (m)") }
        assertTrue(storedWhen { list -> list.none { it.id == "cat-cable-25" } }.none { it.id == "cat-cable-25" })
    }

    @Test
    fun planosListsThePlanConceptsByPriceAndPricingOneMakesItAPricedItem() {
        openCatalog()
        click("Planos")
        ui.waitForText("Colocación de Punto de luz")
        for (concept in listOf("Base estanca", "Colocación de Base estanca", "Punto de luz")) ui.onNodeWithText(concept).assertExists()
        ui.onNodeWithText("Electricidad").assertExists()
        click("Con precio (0)")
        ui.waitForText("Aún no has puesto precio a ningún concepto de los planos.")
        // Four concepts lack a price. Pricing Punto de luz moves it to Con precio, so the counts
        // become 3 without a price and 1 with one.
        click("Sin precio (4)")
        ui.waitForText("Punto de luz")
        click("Punto de luz")
        type("Precio de venta (€)", "18")
        save()
        ui.waitForText("Sin precio (3)")
        ui.onNodeWithText("Cerrar").performScrollTo().performClick()
        assertFalse(ui.exists("Punto de luz"))
        click("Con precio (1)")
        ui.waitForText("Punto de luz")
        assertFalse(ui.exists("Base estanca"))
        val priced = stored().single { it.description == "Punto de luz" }
        // The priced concept is stored as a catalogue item whose id starts with plan-cat-,
        // carrying its price and a price date.
        assertTrue(priced.id.startsWith("plan-cat-") && priced.defaultPrice == 18.0 && priced.hasAssignedPrice() && priced.priceUpdatedAtMillis > 0L)
    }

    @Test
    fun priceRowHintsAndTheReadOnlyRow() {
        val now = System.currentTimeMillis()
        // One day past the stale threshold.
        val old = now - CatalogItem.PRICE_STALE_AFTER_MS - 86_400_000L
        ui.setContent {
            Column {
                CatalogPriceRow(CatalogItem(id = "a", description = "Sin precio aún", createdAtMillis = old), false, {}, {})
                // Row b has only a creation date, and it still shows as stale; row c has no date
                // at all.
                CatalogPriceRow(CatalogItem(id = "b", description = "Precio viejo", defaultPrice = 5.0, createdAtMillis = old), false, {}, {})
                CatalogPriceRow(CatalogItem(id = "c", description = "Sin fecha", defaultPrice = 5.0), false, {}, {})
                CatalogPriceRow(CatalogItem(id = "d", kind = "pack", description = "Pack de gama alta", priceHigh = 9.0, priceUpdatedAtMillis = now), false, {}, {})
                CompositionLocalProvider(LocalOfficeReadOnly provides true) {
                    CatalogPriceRow(CatalogItem(id = "e", description = "Solo lectura", defaultPrice = 1.0, priceUpdatedAtMillis = now), false, {}, {})
                }
            }
        }
        // Only the unpriced item says so; only the priced one with an old date is stale (a date of 0 is unknown).
        ui.onNode(hasText("Sin precio") and hasText("Sin precio aún")).assertExists()
        ui.onNode(hasText("Precio sin revisar desde", substring = true) and hasText("Precio viejo")).assertExists()
        assertEquals(1, ui.onAllNodes(hasText("Precio sin revisar desde", substring = true)).fetchSemanticsNodes().size)
        assertEquals(1, ui.onAllNodes(hasText("Sin precio")).fetchSemanticsNodes().size)
        // The pack row shows only its high tier, 9 €.
        ui.onNodeWithText("Gama alta 9 €").assertExists()
        // Five rows show only four delete icons, because the read-only row has none.
        assertEquals(4, ui.onAllNodesWithContentDescription("Eliminar").fetchSemanticsNodes().size)
    }
}
