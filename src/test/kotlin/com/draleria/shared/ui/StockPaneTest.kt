/*
 * Signs in as the owner and opens Stock. It checks that the seed items are listed, that typing in
 * Buscar narrows the list, and that opening an item shows its movements and a way back. cable and
 * clamp are full seed item names.
 */
package com.draleria.shared.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StockPaneTest {
    @get:Rule(order = 0) val standIn = StandInRule(signInAsOwner = false)
    @get:Rule(order = 1) val ui = createComposeRule()

    private val cable = "Cable 2,5 mm² rollo 100 m"
    private val clamp = "abrazadera metálica 20 mm"

    @Test
    fun seedItemsListSearchNarrowsAndAnItemOpensWithItsMovements() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        ui.openSection("Stock")
        ui.waitForText(cable)
        assertTrue(ui.exists(clamp) && ui.exists("Zinc en spray"))

        // The lower-case query must still keep the capitalised cable row, since the click below
        // needs it.
        ui.onNodeWithText("Buscar").performTextInput("cable")
        // Filtering is not immediate, so the test waits for the clamp row to disappear before
        // checking the rest.
        ui.waitUntil(UI_TIMEOUT) { !ui.exists(clamp) }
        assertFalse(ui.exists("Zinc en spray"))

        ui.onNodeWithText(cable).performClick()
        ui.waitForText("Compra Electro Norte")
        ui.onNodeWithText("Volver al stock").assertExists()
        // Each label doubles as the failure message. No Ajuste movement may appear for this item.
        for (label in listOf("Entrada", "Traslado a obra", "Consumido en obra")) assertTrue(ui.exists(label), label)
        assertFalse(ui.exists("Ajuste"))
    }
}
