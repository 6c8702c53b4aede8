/*
 * Drives the whole program through OfficeRoot with Compose UI tests. It covers the start screen,
 * the forced-update gate, sign-in results for owner, wrong password and worker accounts, side-bar
 * navigation and sign-out. Each test calls startProgram, usually signs in through the form with
 * SeedAccounts credentials, and waits on visible Spanish texts within UI_TIMEOUT before asserting.
 * StandInRule has order 0, so it wraps the compose rule: its setup runs before any content is set
 * and its teardown runs after. Tests begin signed out, so the first screen is the sign-in form.
 */
package com.draleria.shared.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draleria.shared.SeedAccounts
import com.draleria.shared.StandInRule
import com.draleria.shared.data.DesktopAppVersion
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull

class StartAndShellTest {
    @get:Rule(order = 0) val standIn = StandInRule(signInAsOwner = false)
    @get:Rule(order = 1) val ui = createComposeRule()

    @Test
    fun startsToTheSignInScreen() {
        ui.startProgram()
        ui.waitForText("Inicia sesión con tu cuenta.")
        ui.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun requiredUpdateShowsOnlyTheUpdateMessage() {
        runBlocking {
            // Written before startProgram so the version check already sees it at start. A minimum
            // of VERSION_CODE + 1 makes the running build one code too old, which forces the
            // update screen.
            Firebase.firestore.collection("config").document("desktop").set(
                mapOf(
                    "minVersionCode" to DesktopAppVersion.VERSION_CODE + 1,
                    "message" to "Hay una versión nueva obligatoria.",
                    "updateUrl" to "https://office-app.example/descarga",
                ),
            )
        }
        ui.startProgram()
        ui.waitForText("Hay una versión nueva obligatoria.")
        ui.onNodeWithText("Descargar actualización").assertExists()
        // The update message replaces the sign-in form entirely, so neither its button nor its
        // Email field is on screen.
        assertFalse(ui.exists("Entrar"))
        assertFalse(ui.exists("Email"))
    }

    @Test
    fun ownerSignsInToTheShell() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        // Substring match, because the plan text is only part of a longer label.
        ui.waitForText("Plan gratuito", substring = true)
        ui.onNodeWithText("Cerrar sesión").assertExists()
        assertFalse(ui.exists("Entrar"))
    }

    @Test
    fun wrongPasswordShowsTheFriendlyMessageAndStays() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, "no-es-esta")
        ui.waitForText("Email o contraseña incorrectos.")
        ui.onNodeWithText("Entrar").assertExists()
        assertFalse(ui.exists("Cerrar sesión"))
    }

    @Test
    fun workerIsRefusedAndCanSignOut() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.WORKER_EMAIL, SeedAccounts.WORKER_PASSWORD)
        ui.waitForText("Las cuentas de operario no editan desde el PC.")
        // The side-bar entry Ajustes is absent, so the worker gets only the refusal and the
        // sign-out button.
        assertFalse(ui.exists("Ajustes"))
        ui.onNodeWithText("Cerrar sesión").performClick()
        ui.waitForText("Inicia sesión con tu cuenta.")
    }

    @Test
    fun eachSectionOpensFromTheSideBar() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        // Walks every OfficeSection in declaration order within one signed-in session, so each
        // section is opened from whatever pane the previous one left.
        for (section in OfficeSection.entries) {
            ui.openSection(section.label)
            when (section) {
                // Stock and Settings are checked by a text of their own rather than by counting
                // their label.
                OfficeSection.Stock -> ui.waitForText("Furgoneta y lo que ya está", substring = true)
                OfficeSection.Settings -> ui.waitForText("Ajustes de oficina")
                // The other panes show their label only: once in the side bar, once as the heading.
                else -> ui.waitUntil(UI_TIMEOUT) {
                    ui.onAllNodesWithText(section.label).fetchSemanticsNodes().size == 2
                }
            }
        }
    }

    @Test
    fun signOutReturnsToTheSignInScreen() {
        ui.startProgram()
        ui.signInThroughUi(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
        ui.waitForText("Cerrar sesión")
        ui.onNodeWithText("Cerrar sesión").performClick()
        ui.waitForText("Inicia sesión con tu cuenta.")
        // Checks that the Firebase session itself is cleared, not only the screen.
        assertNull(Firebase.auth.currentUser)
    }
}
