/*
 * Tests the site plan editor on real canvas taps and pixel checks: drawing walls, symbols, traces
 * and labels, saving and reloading, the 3D views, and read-only modes. showPlan mounts
 * SitePlanDesktopPane for a budget read from the repository and waits for loading to end. After
 * that, tapEmpty or bathroomView turn plan metres into canvas pixels, and press finds buttons by
 * text. The saved plan is read back through OfficeSitePlanRepository and compared metre by metre.
 * pixels and screenPixels count pixels of a given colour near a point or across the whole screen,
 * to tell whether a trade or circuit is drawn.
 */
package com.draleria.shared.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeAccess
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeSession
import com.draleria.shared.data.OfficeSitePlanRepository
import com.draleria.shared.model.Budget
import com.draleria.shared.model.SiteCircuit
import com.draleria.shared.model.SiteCircuitKind
import com.draleria.shared.model.SiteCircuitPoint
import com.draleria.shared.model.SitePlan
import com.draleria.shared.model.SiteSymbol
import com.draleria.shared.model.SiteSymbolKind
import com.draleria.shared.model.runMeters
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SitePlanPaneTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val ui = createComposeRule()

    /**
     * Records each value passed to onSitePlanFullscreen, in order, so a test can check both
     * opening and closing the plan.
     */
    private val fullscreen = mutableListOf<Boolean>()
    /**
     * Setting this false and then true remounts the pane, so it reads OfficeSession.access again.
     */
    private val shown = mutableStateOf(true)

    private fun budget(id: String): Budget = runBlocking { OfficeBudgetRepository().getBudgetsOnce().getOrThrow() }.first { it.id == id }
    private fun plan(id: String): SitePlan = runBlocking { OfficeSitePlanRepository().getPlan(id).getOrThrow() }
    private fun showPlan(id: String) {
        val b = budget(id)
        ui.setContent { MaterialTheme { if (shown.value) SitePlanDesktopPane(b, onSitePlanFullscreen = { fullscreen += it }) } }
        // Loading is over once "Cargando…" is gone, giving it up to 10 s.
        ui.waitUntil(10_000) { !exists("Cargando…") }
    }

    private fun exists(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = ui.waitUntil(10_000) { exists(text) }
    /**
     * With last true, the final match is clicked. This tells apart labels that appear twice, such
     * as a trade in the toolbar and in the "Ver:" row.
     */
    private fun press(text: String, last: Boolean = false) {
        waitFor(text)
        val nodes = ui.onAllNodesWithText(text)
        nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0].performClick()
    }
    private val canvas get() = ui.onNodeWithContentDescription("Lienzo del plano")
    private fun tap(x: Float, y: Float) = canvas.performTouchInput { click(Offset(x, y)) }

    // An empty plan is shown at 36 px a metre with its origin at (80, 80).
    private fun tapEmpty(x: Float, y: Float) = tap(80f + 36f * x, 80f + 36f * y)

    /** The seed bathroom (3 × 2,5 m) as "fit to view" shows it on the canvas at its present size. */
    private fun bathroomView(): (Float, Float) -> Offset {
        val size = canvas.fetchSemanticsNode().size
        // s is pixels per metre: the smaller of the width- and height-limited scales, clamped to
        // 12..120. The room's centre (1,5; 1,25) maps to the canvas centre, because x = 1,5 gives
        // width / 2.
        val s = minOf(size.width * 0.88f / 4.2f, size.height * 0.88f / 3.7f).coerceIn(12f, 120f)
        return { x, y -> Offset(size.width / 2f - 1.5f * s + x * s, size.height / 2f - 1.25f * s + y * s) }
    }

    /** Canvas pixels within [r] px of [at] having [color]. */
    private fun pixels(at: Offset, r: Int, color: Color): Int {
        val map = canvas.captureToImage().toPixelMap()
        var n = 0
        // The search covers a square of side 2r + 1 around the point, not a circle.
        for (x in (at.x.toInt() - r)..(at.x.toInt() + r)) for (y in (at.y.toInt() - r)..(at.y.toInt() + r)) {
            // Points outside the captured image are skipped, so a point near an edge can be
            // checked.
            if (x !in 0 until map.width || y !in 0 until map.height) continue
            val p = map[x, y]
            // Each channel may differ by less than 0.04, which allows for antialiasing.
            if (abs(p.red - color.red) < 0.04f && abs(p.green - color.green) < 0.04f && abs(p.blue - color.blue) < 0.04f) n++
        }
        return n
    }

    @Test
    fun anEmptyPlanDrawnFromPresupuestosIsSavedAndComesBackWhenReopened() {
        ui.setContent { MaterialTheme { BudgetsPane(null, null, false, false, 0, onSitePlanFullscreen = { fullscreen += it }) } }
        press("Portero automático")
        press("Plano")
        ui.waitUntil(10_000) { exists("0 paredes · 0,00 m de pared") }
        // Opening the plan reports fullscreen once, as true.
        assertEquals(listOf(true), fullscreen)

        // Four walls as a closed room; the last tap lands near the start and the magnet closes it.
        tapEmpty(0f, 0f); tapEmpty(4f, 0f); tapEmpty(4f, 3f); tapEmpty(0f, 3f); tapEmpty(0.08f, 0.1f)
        // 4 + 3 + 4 + 3 = 14 m of wall, so the magnet closed the room back onto its start.
        waitFor("4 paredes · 14,00 m de pared")
        press("Símbolo")
        tapEmpty(2f, 3.2f) // a door (Vanos is the first trade) onto the wall at y = 3
        press("Elec")
        press("Base enchufe")
        tapEmpty(3.8f, 1.5f) // a socket onto the wall at x = 4
        press("Trazar")
        tapEmpty(1f, 1f); tapEmpty(3f, 1.1f)
        press("Terminar trazo")
        press("Texto")
        tapEmpty(2f, 2f)
        ui.onNode(hasSetTextAction() and hasText("Texto")).performTextInput("Salón")
        press("Añadir texto")
        press("Guardar plano")
        waitFor("Plano guardado.")

        press("Cerrar plano")
        waitFor("Nuevo presupuesto")
        // Closing the plan adds a false after the earlier true.
        assertEquals(listOf(true, false), fullscreen)
        press("Plano")
        waitFor("4 paredes · 14,00 m de pared")
        assertTrue(exists("Guardado"))

        val saved = plan("b-draft-portal")
        assertEquals(listOf(3f, 3f, 4f, 4f), saved.walls.map { it.lengthMeters() }.sorted())
        val door = saved.symbols.single { it.kind == SiteSymbolKind.DOOR }
        val socket = saved.symbols.single { it.kind == SiteSymbolKind.SOCKET }
        assertEquals(3f, saved.walls.single { it.id == door.wallId }.y1)
        // The tap at x = 3,8 was placed onto the wall at x = 4.
        assertEquals(Offset(4f, 1.5f), Offset(socket.x, socket.y))
        val circuit = saved.circuits.single()
        assertEquals(SiteCircuitKind.LIGHTING, circuit.kind)
        // The second trace point was tapped at y = 1,1 but saved at y = 1, level with the first
        // point.
        assertEquals(listOf(1f to 1f, 3f to 1f), circuit.points.map { it.x to it.y })
        assertEquals(listOf("Salón" to Offset(2f, 2f)), saved.labels.map { it.text to Offset(it.x, it.y) })
    }

    @Test
    fun aWallIsSetToAnExactLengthAndRoleASymbolIsDeletedAndAHiddenTradeIsNotDrawn() {
        showPlan("b-draft-bano")
        waitFor("4 paredes · 11,00 m de pared")
        val at = bathroomView()
        val copper = OfficeColors.Copper
        // The proposed ceiling light at (1,5; 1,25) is drawn in copper.
        assertTrue(pixels(at(1.5f, 1.25f), 10, copper) > 0)

        press("Seleccionar")
        // At y = 0 and x = 1 the tap selects wall w1, the only wall whose length field shows 3,00.
        tap(at(1f, 0f).x, at(1f, 0f).y)
        ui.onNode(hasSetTextAction() and hasText("Longitud (m)") and hasText("3,00")).performTextReplacement("3,456")
        press("Aplicar longitud")
        press("Tabique · 0,07 m")
        // 11 + 0,456 = 11,456 m. The new length is kept to the millimetre.
        waitFor("4 paredes · 11,456 m de pared")
        tap(at(2.2f, 0f).x, at(2.2f, 0f).y) // the socket on that wall
        press("Borrar selección")
        // Elec of the "Ver:" row (the last one) hides the electrical trade.
        press("Elec", last = true)
        ui.waitForIdle()
        // No copper remains at the light once the electrical trade is hidden.
        assertEquals(0, pixels(at(1.5f, 1.25f), 10, copper))
        press("Guardar plano")
        waitFor("Plano guardado.")

        val saved = plan("b-draft-bano")
        val w1 = saved.walls.single { it.id == "w1" }
        // x2 moved to 3,456, so the wall was lengthened at its end point.
        assertEquals(3.456f, w1.x2, 0.0001f)
        assertEquals("tabique", w1.role)
        // s2, the socket, was deleted. s1 and s3 keep their order.
        assertEquals(listOf("s1", "s3"), saved.symbols.map { it.id })
        // The circuit's note survives the save and the reload.
        assertEquals("Desde cuadro", saved.circuits.single().note)
    }

    @Test
    fun theSavedPlanOpensIn3dAsAModelAndAsTheInstallationAndClosesBackTo2d() {
        showPlan("b-draft-bano")
        press("Vista 3D")
        waitFor("Vista 3D · arrastra para girar · rueda para zoom")
        // Wall faces are painted in their plaster colour; the model shows no circuit.
        assertTrue(screenPixels(Color(0xFFF3EFE6)) > 0)
        // Teal pixels stay at 0 in the model view, so this colour only counts as the power circuit
        // in the installation view.
        assertEquals(0, screenPixels(Color(0xFF1A8A8C)))
        press("Cerrar")
        waitFor("4 paredes · 11,00 m de pared")

        press("Instalación 3D")
        waitFor("Instalación · luz, downlight y ventilador por el techo · el aplique sube desde el suelo")
        // The power circuit runs in its teal.
        assertTrue(screenPixels(Color(0xFF1A8A8C)) > 0)
        press("Cerrar")
        waitFor("4 paredes · 11,00 m de pared")
        // Each 3D view closes back to the 2D summary.
        assertFalse(exists("Vista 3D · arrastra para girar · rueda para zoom"))
    }

    @Test
    fun aBudgetThatCanNoLongerBeEditedShowsItsPlanReadOnly() {
        val drawn = plan("b-draft-bano")
        // The bathroom's plan is copied onto a budget whose status no longer allows editing.
        runBlocking { OfficeSitePlanRepository().savePlan("b-accepted-cocina", drawn).getOrThrow() }
        showPlan("b-accepted-cocina")
        waitFor("4 paredes · 11,00 m de pared")
        assertTrue(exists("Solo lectura: el plano se edita en borradores o enviados, con acceso de escritura."))
        assertTrue(exists("Mover") && exists("Seleccionar"))
        // Viewing tools stay available, while every drawing and saving control is hidden.
        assertFalse(exists("Pared") || exists("Símbolo") || exists("Guardar plano") || exists("Guardado"))
        press("Seleccionar")
        val at = bathroomView()
        tap(at(1.5f, 1.25f).x, at(1.5f, 1.25f).y) // the light is selected but can't be deleted
        ui.waitForIdle()
        assertFalse(exists("Borrar selección"))
        // The stored plan still equals the copy that was saved.
        assertEquals(drawn, plan("b-accepted-cocina"))
    }

    @Test
    fun readOnlyAccessShowsADraftReadOnlyAndASaveWithoutAccessFails() {
        // A read-only grace period makes even a draft's plan read-only.
        OfficeSession.access = OfficeAccess.ReadOnlyGrace(3)
        showPlan("b-draft-bano")
        waitFor("Solo lectura: el plano se edita en borradores o enviados, con acceso de escritura.")
        assertFalse(exists("Pared"))

        // Access lost after an edit: the save fails with the session's reason; the store keeps its plan.
        shown.value = false
        OfficeSession.access = OfficeAccess.FreeLimited
        ui.waitForIdle()
        shown.value = true
        waitFor("Guardado")
        val at = bathroomView()
        // Two taps add a 1 m wall from (3; 2,5) to (4; 2,5): 11 + 1 = 12 m over 5 walls.
        tap(at(3f, 2.5f).x, at(3f, 2.5f).y); tap(at(4f, 2.5f).x, at(4f, 2.5f).y)
        waitFor("5 paredes · 12,00 m de pared")
        // Access is withdrawn after the edit but before the save.
        OfficeSession.access = OfficeAccess.ReadOnlyGrace(3)
        press("Guardar plano")
        waitFor("Oficina en solo lectura. Renueva Pro en la app del móvil para editar.")
        assertTrue(exists("5 paredes · 12,00 m de pared"))
        // The failed save leaves the stored plan at 4 walls, while the screen keeps its 5.
        assertEquals(4, plan("b-draft-bano").walls.size)
    }

    @Test
    fun wallsRunStraightToTheMillimetreTracesNeedTwoPointsAndLengthsAtLeastOneMillimetre() {
        showPlan("b-draft-portal")
        // A slanting second tap gives a horizontal wall, its length rounded to the millimetre.
        tapEmpty(0f, 0f); tap(80f + 36f * 3.3472f, 80f + 36f * 0.4f)
        waitFor("1 pared · 3,347 m de pared")
        press("Trazar")
        tapEmpty(1f, 1f)
        press("Terminar trazo")
        // A trace with a single point is refused with a message.
        waitFor("El trazo necesita al menos dos puntos.")
        press("Seleccionar")
        tapEmpty(1f, 0f)
        // A length of 0 is refused, and the wall keeps 3,347 m.
        ui.onNode(hasSetTextAction() and hasText("Longitud (m)")).performTextReplacement("0")
        press("Aplicar longitud")
        waitFor("Indica una longitud de al menos 1 mm.")
        assertTrue(exists("1 pared · 3,347 m de pared"))
    }

    @Test
    fun deletingAWallKeepsItsSymbolsDetached() {
        showPlan("b-draft-bano")
        waitFor("4 paredes · 11,00 m de pared")
        val at = bathroomView()
        press("Seleccionar")
        tap(at(0f, 2.2f).x, at(0f, 2.2f).y) // wall w4, which holds the door at y = 1,2
        press("Borrar selección")
        press("Guardar plano")
        waitFor("Plano guardado.")
        val saved = plan("b-draft-bano")
        assertFalse(saved.walls.any { it.id == "w4" })
        // The door outlives its wall, with an empty wallId.
        assertEquals("", saved.symbols.single { it.id == "s1" }.wallId)
    }

    @Test
    fun aSwitchBetweenTwoCeilingRunsCountsItsDropAndTheClimbBack() {
        // 6 m along the ceiling, 1,3 m down to the 1,1 m switch and 1,3 m back up.
        val symbols = listOf(SiteSymbol(kind = SiteSymbolKind.LIGHT), SiteSymbol(kind = SiteSymbolKind.SWITCH, x = 3f), SiteSymbol(kind = SiteSymbolKind.LIGHT, x = 6f))
        val circuit = SiteCircuit(points = symbols.map { SiteCircuitPoint(it.x, it.y) })
        // 6 m along the ceiling + 1,3 m down + 1,3 m up = 8,6 m, within 1 mm.
        assertEquals(8.6f, circuit.runMeters(symbols), 0.001f)
    }

    /**
     * The whole screen is sampled at every second pixel on both axes. The 0.02 tolerance is
     * tighter than in pixels().
     */
    private fun screenPixels(color: Color): Int {
        val map = ui.onRoot().captureToImage().toPixelMap()
        var n = 0
        for (x in 0 until map.width step 2) for (y in 0 until map.height step 2) {
            val p = map[x, y]
            if (abs(p.red - color.red) < 0.02f && abs(p.green - color.green) < 0.02f && abs(p.blue - color.blue) < 0.02f) n++
        }
        return n
    }
}
