package com.draleria.shared.platform

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.storage.storage
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base folder for the program's own files: the setting `oficina.files` (a Java system property),
 * else ${user.home}/.oficina-desktop/files.
 */
private fun localFilesDir(): File =
    File(
        System.getProperty("oficina.files")?.takeIf { it.isNotBlank() }
            ?: "${System.getProperty("user.home")}/.oficina-desktop/files",
    )

// A named subfolder of the base folder, created when missing.
private fun localSubDir(name: String): File = File(localFilesDir(), name).apply { mkdirs() }

/** Folder for the signed work-order PDFs: absolute, created, no trailing slash. */
fun workOrdersLocalDir(): String = localSubDir("ordenes").absolutePath

fun localFileExists(path: String): Boolean {
    // A blank path (an invoice with no attachment) never exists.
    if (path.isBlank()) return false
    return runCatching { File(path).isFile }.getOrDefault(false)
}

fun openLocalFile(path: String): Boolean {
    if (!localFileExists(path)) return false
    return runCatching {
        // As in openUriInBrowser: no desktop (headless) or no "open" action gives false.
        if (!Desktop.isDesktopSupported()) return false
        val d = Desktop.getDesktop()
        if (!d.isSupported(Desktop.Action.OPEN)) return false
        d.open(File(path))
        true
    }.getOrDefault(false)
}

/** Shows the file in its folder: selected in Explorer on Windows, else the folder is opened. */
fun revealLocalFile(path: String): Boolean {
    if (!localFileExists(path)) return false
    val file = File(path).absoluteFile
    return runCatching {
        if (System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)) {
            // True means only that Explorer started.
            ProcessBuilder("explorer.exe", "/select,", file.path).start()
            return true
        }
        if (!Desktop.isDesktopSupported()) return false
        val d = Desktop.getDesktop()
        if (!d.isSupported(Desktop.Action.OPEN)) return false
        d.open(file.parentFile)
        true
    }.getOrDefault(false)
}

fun deleteLocalFile(path: String): Boolean {
    if (path.isBlank()) return false
    return runCatching { File(path).delete() }.getOrDefault(false)
}

/**
 * Copies an invoice attachment into the program's invoice folder and returns the new path. Throws
 * on failure, with a message the caller shows as is.
 */
fun storeInvoiceFile(sourcePath: String): String {
    val source = File(sourcePath.trim())
    if (!source.isFile) throw IllegalArgumentException("No se encuentra el archivo adjunto.")
    // The time prefix keeps two attachments with the same file name apart.
    val target = File(localSubDir("facturas"), "${System.currentTimeMillis()}_${source.name}")
    runCatching { source.copyTo(target) }
        .onFailure { throw IllegalStateException("No se pudo guardar el adjunto.", it) }
    return target.absolutePath
}

/**
 * Writes an export into the Downloads folder (setting `oficina.downloads`, else
 * ${user.home}/Downloads), replacing a file of the same name, then tries to open it. Returns the
 * saved path, or null when it could not be written; a file that saves but cannot be opened still
 * returns its path.
 */
fun saveAndOpenOfficeExport(fileName: String, content: String): String? = runCatching {
    val dir = File(
        System.getProperty("oficina.downloads")?.takeIf { it.isNotBlank() }
            ?: "${System.getProperty("user.home")}/Downloads",
    ).apply { mkdirs() }
    val file = File(dir, fileName)
    file.writeText(content, Charsets.UTF_8)
    openLocalFile(file.absolutePath)
    file.absolutePath
}.getOrNull()

/**
 * Downloads a Storage object to localPath (its folder is created) and returns localPath. On failure
 * a partly written file is removed, so a later localFileExists does not take it for a finished one.
 */
suspend fun downloadStorageObjectToFile(storagePath: String, localPath: String): Result<String> = runCatching {
    val url = Firebase.storage.reference(storagePath).getDownloadUrl()
    withContext(Dispatchers.IO) {
        val target = File(localPath)
        target.parentFile?.mkdirs()
        runCatching {
            URI(url).toURL().openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
        }.onFailure {
            target.delete()
            throw it
        }
    }
    localPath
}
