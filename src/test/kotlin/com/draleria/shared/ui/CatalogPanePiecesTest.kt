package com.draleria.shared.ui

import androidx.compose.runtime.mutableStateOf
import com.draleria.shared.StandInRule
import com.draleria.shared.data.OfficeAuthRepository
import com.draleria.shared.data.OfficeBudgetRepository
import com.draleria.shared.data.OfficeCatalogRepository
import com.draleria.shared.data.loadOfficePlanCatalogRows
import com.draleria.shared.model.BudgetMaterialLine
import com.draleria.shared.model.CatalogItem
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** The rules the catalogue pane's pieces rest on, outside the window. */
class CatalogPanePiecesTest {
    @get:Rule val standIn = StandInRule()

    private val repo = OfficeCatalogRepository()

    @Test
    fun signedOutTheCatalogueFlowEndsInTheErrorHandlerAndStopsLoading() = runBlocking {
        // Signing out makes the catalogue unavailable. Wrapping observeCatalog in flow means that
        // even a throw from the call itself happens inside the flow and reaches catch, whose
        // handler sets the message and stops loading.
        OfficeAuthRepository().logout()
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        flow { emitAll(repo.observeCatalog()) }
            .catch(CatalogDesktopPaneErrorHandler(error, loading))
            .collect(CatalogDesktopPaneItemsCollector(mutableStateOf(emptyList()), loading, mutableStateOf(null)))
        assertEquals("Debes iniciar sesión.", error.value)
        assertFalse(loading.value)
    }

    @Test
    fun deletingAnotherItemKeepsTheEditorAndARefreshKeepsAnUnsavedItem() = runBlocking {
        val items = mutableStateOf<List<CatalogItem>>(emptyList())
        val editing = mutableStateOf<CatalogItem?>(CatalogItem(description = "Nuevo sin guardar"))
        val info = mutableStateOf<String?>(null)
        val seed = repo.getCatalogItemsOnce().getOrThrow()
        // The unsaved item stays in the editor when the stored list arrives.
        CatalogDesktopPaneItemsCollector(items, mutableStateOf(true), editing).emit(seed)
        assertEquals("Nuevo sin guardar", editing.value?.description)

        // Deleting cable while oficial is open keeps oficial and reports Eliminado; deleting
        // oficial itself closes the editor.
        editing.value = seed.first { it.id == "cat-oficial" }
        CatalogDesktopPaneDeleteAction(repo, seed.first { it.id == "cat-cable-25" }, editing, info, mutableStateOf(null))()
        assertEquals("cat-oficial" to "Eliminado", editing.value?.id to info.value)
        CatalogDesktopPaneDeleteAction(repo, seed.first { it.id == "cat-oficial" }, editing, info, mutableStateOf(null))()
        assertNull(editing.value)
    }

    @Test
    fun planMaterialLinesOfABudgetBecomePlanConceptsWithTheirUnit() = runBlocking {
        val budgets = OfficeBudgetRepository()
        val bano = budgets.getBudgetsOnce().getOrThrow().single { it.id == "b-draft-bano" }
        // The description "Tubo corrugado 20 · (m)" becomes a plan row "Tubo corrugado 20" with
        // unit m, kind material and category Plano. The row has no assigned price even though the
        // line's price is 0.4.
        val line = BudgetMaterialLine(id = "plan-mat-1", description = "Tubo corrugado 20 · (m)", quantity = 12.0, unitPrice = 0.4)
        budgets.updateBudget(bano.copy(materialLines = bano.materialLines + line)).getOrThrow()
        val row = loadOfficePlanCatalogRows().getOrThrow().single { it.item.description == "Tubo corrugado 20" }
        assertEquals(listOf("material", "m", "Plano"), listOf(row.item.kind, row.item.unit, row.category))
        assertFalse(row.item.hasAssignedPrice())
    }
}
