/*
 * Finds the signed work-order PDF for a budget in the local work-orders folder, or downloads it
 * there, then opens it or shows it on this PC. resolveOfficeSignedWorkOrderPdf is the shared step:
 * it fails when the budget has no storage path, names the local file with
 * friendlyWorkOrderFileName, and reuses a file already there. The open and reveal functions return
 * its failure unchanged.
 */
package com.draleria.shared.data

import com.draleria.shared.model.Budget
import com.draleria.shared.platform.downloadStorageObjectToFile
import com.draleria.shared.platform.localFileExists
import com.draleria.shared.platform.openLocalFile
import com.draleria.shared.platform.revealLocalFile
import com.draleria.shared.platform.workOrdersLocalDir

fun friendlyWorkOrderFileName(title: String, budgetId: String = ""): String {
    // Characters reserved in file names become spaces, whitespace runs collapse, and the name is
    // capped at 48 characters, so "Baño: Pérez/López" becomes "Baño Pérez López".
    val safe = title.ifBlank { "obra" }
        .replace(Regex("""[\\/:*?"<>|]"""), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(48)
        .ifBlank { "obra" }
    // Keeps the last six letters or digits of the id: "ab-12cd34" gives "12cd34", and an empty id
    // gives no tag.
    val tag = budgetId.filter { it.isLetterOrDigit() }.takeLast(6)
    return if (tag.isNotEmpty()) "Orden firmada - $safe ($tag).pdf" else "Orden firmada - $safe.pdf"
}

/** Descarga el PDF firmado desde Storage si aún no está en la carpeta local de órdenes. */
suspend fun resolveOfficeSignedWorkOrderPdf(budget: Budget): Result<String> {
    val path = budget.workOrderPdfStoragePath?.trim().orEmpty()
    if (path.isEmpty()) {
        return if (!budget.acceptanceSignaturePngBase64.isNullOrBlank()) {
            Result.failure(
                IllegalStateException(
                    "Hay firma web pero el PDF no está en Storage. Ábrelo desde el móvil o pide al cliente que firme otra vez tras activar Storage.",
                ),
            )
        } else {
            Result.failure(IllegalStateException("No hay PDF de orden firmada para este presupuesto."))
        }
    }
    val workDir = workOrdersLocalDir()
    val localPath = "$workDir/${friendlyWorkOrderFileName(budget.title, budget.id)}"
    // A file already at this name is returned as is, with no download.
    if (localFileExists(localPath)) return Result.success(localPath)
    return downloadStorageObjectToFile(path, localPath)
}

suspend fun openOfficeSignedWorkOrderPdf(budget: Budget): Result<String> {
    val pdf = resolveOfficeSignedWorkOrderPdf(budget).getOrElse { return Result.failure(it) }
    return if (openLocalFile(pdf)) Result.success(pdf) else Result.failure(IllegalStateException("No se pudo abrir el PDF en este PC."))
}

suspend fun revealOfficeSignedWorkOrderPdf(budget: Budget): Result<String> {
    val pdf = resolveOfficeSignedWorkOrderPdf(budget).getOrElse { return Result.failure(it) }
    return if (revealLocalFile(pdf)) Result.success(pdf) else Result.failure(IllegalStateException("No se pudo mostrar el archivo."))
}
