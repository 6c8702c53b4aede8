/*
 * Checks the settings pane end to end: office values load into the form, edits are saved to the
 * profile repository, and they load again after the store is reopened from its file. A second test
 * shows where a negative hourly rate is refused, once in the field and once in saveOfficeSettings.
 * Sign-in goes through the login screen because StandInRule is built with signInAsOwner false.
 * storedProfile reads the saved profile straight from the repository, so the tests can compare
 * what the form shows with what was stored.
 */
package com.draleria.shared.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeProfileRepository
import com.draleria.shared.within
import com.draleria.stubs.firebase.StandInStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class SettingsPaneTest {
    @get:Rule(order = 0) val standIn = StandInRule(signInAsOwner = false)
    @get:Rule(order = 1) val ui = createComposeRule()

    /**
     * openSettings does not start the program. After the store is reopened, the running UI is
     * reused and only sign-in and navigation are repeated.
     */
    private fun openSettings() {
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        ui.openSection("Ajustes")
        ui.waitUntil(UI_TIMEOUT) { ui.exists("Precio / hora (€)") }
    }

    private fun storedProfile() = runBlocking { OfficeProfileRepository().observeProfile().within() }

    @Test
    fun profileLoadsAndChangesAreSavedAndLoadAgain() {
        ui.startProgram()
        openSettings()
        // fieldShowing checks a field by its label together with its shown text.
        ui.fieldShowing("Precio / hora (€)", "32").assertExists()
        ui.fieldShowing("Nombre comercial", "Reformas García").assertExists()

        // The comma decimal "45,5" is stored as 45.5.
        ui.onNodeWithText("Precio / hora (€)").performTextReplacement("45,5")
        ui.onNodeWithText("Sáb").performScrollTo().performClick()
        ui.onNodeWithText("Nombre comercial").performTextReplacement("Reformas Ana")
        ui.onNodeWithText("Guardar").performClick()
        ui.waitForText("Ajustes guardados")

        val saved = storedProfile()
        assertEquals(45.5, saved.hourlyRate)
        // After the Sáb toggle, the saved weekday list includes 6.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), saved.workingWeekdays)
        assertEquals("Reformas Ana", saved.businessName)

        // Restart the store from its file (this signs out) and open Settings again.
        StandInStore.open(standIn.dir.resolve("store.json"))
        openSettings()
        ui.fieldShowing("Precio / hora (€)", "45,5").assertExists()
        ui.fieldShowing("Nombre comercial", "Reformas Ana").assertExists()
        // The weekdays are read again from the reopened store, not only from the form.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), storedProfile().workingWeekdays)
    }

    /**
     * The rate field keeps only digits, ',' and '.', so a '-' never reaches the pane's own check;
     * a negative rate is refused where the code enforces it: the field and saveOfficeSettings.
     */
    @Test
    fun negativeRateIsRefused() {
        ui.startProgram()
        openSettings()
        ui.onNodeWithText("Precio / hora (€)").performTextReplacement("-12")
        // The '-' is stripped as it is typed, leaving "12".
        ui.fieldShowing("Precio / hora (€)", "12").assertExists()

        val result = runBlocking {
            // Calling the repository directly bypasses the field's filter, so the save-time check
            // is what refuses the value.
            OfficeProfileRepository().saveOfficeSettings(storedProfile().copy(hourlyRate = -12.0))
        }
        assertEquals("El precio/hora no puede ser negativo.", result.exceptionOrNull()?.message)
        // The failed save leaves the stored rate at its loaded value of 32.
        assertEquals(32.0, storedProfile().hourlyRate)
    }
}
