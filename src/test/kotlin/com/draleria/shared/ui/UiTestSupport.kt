package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Shared steps of the UI tests: start the program as Main.kt does, sign in, open a section. */
internal const val UI_TIMEOUT = 10_000L

internal fun ComposeContentTestRule.startProgram() = setContent { MaterialTheme { OfficeRoot() } }

internal fun ComposeContentTestRule.exists(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(UI_TIMEOUT) { exists(text, substring) }

/** A text field by its label, showing exactly [value]. */
internal fun ComposeContentTestRule.fieldShowing(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label) and hasText(value))

internal fun ComposeContentTestRule.signInThroughUi(email: String, password: String) {
    waitForText("Entrar")
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Contraseña").performTextInput(password)
    onNodeWithText("Entrar").performClick()
}

/** Clicks a side-bar entry (the side bar comes first, before a pane's own copy of the label). */
internal fun ComposeContentTestRule.openSection(label: String) {
    waitForText(label)
    onAllNodesWithText(label)[0].performClick()
}
