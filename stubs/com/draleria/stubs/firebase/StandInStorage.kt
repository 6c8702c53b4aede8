// Stand-in for Firebase Storage (its servers can't be reached): each object is a file under the
// folder named by the setting `oficina.storage` (Java system property), else env OFICINA_STORAGE,
// else ${user.home}/.oficina-desktop/storage; the object path maps to the same relative path in
// that folder. When the folder holds no objects yet it is seeded from the `storage-seed/`
// resource folder on the classpath (shipped as stubs/storage-seed/), or, when that is not on the
// classpath, from ./stubs/storage-seed on disk.
package com.draleria.stubs.firebase

import java.nio.file.FileSystemNotFoundException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlin.streams.toList

object StandInStorage {
    private val lock = Any()
    private var folder: Path? = null

    fun defaultFolder(): Path = StandInStore.setting("oficina.storage", "OFICINA_STORAGE")
        ?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.home"), ".oficina-desktop", "storage")

    /** The storage folder in use, seeded on first use when it holds no objects. */
    val storageFolder: Path
        get() = synchronized(lock) {
            folder ?: defaultFolder().also { open(it) }
        }

    /** Switches to [dir] (tests), seeding it when it holds no objects yet. */
    fun open(dir: Path = defaultFolder()) {
        synchronized(lock) {
            Files.createDirectories(dir)
            val empty = Files.walk(dir).use { s -> s.noneMatch { Files.isRegularFile(it) } }
            if (empty) seedInto(dir)
            folder = dir
        }
    }

    internal fun downloadUrl(objectPath: String): String {
        val root = storageFolder.toAbsolutePath().normalize()
        val clean = objectPath.trim().trimStart('/')
        val file = root.resolve(clean).normalize()
        if (clean.isEmpty() || !file.startsWith(root) || !Files.isRegularFile(file)) {
            throw StandInFirebaseException(
                "NOT_FOUND",
                "storage/object-not-found: Object '$objectPath' does not exist.",
            )
        }
        return file.toUri().toString()
    }

    private fun seedInto(dir: Path) {
        val url = StandInStorage::class.java.getResource("/storage-seed")
        if (url != null) {
            val uri = url.toURI()
            if (uri.scheme == "jar") {
                val fs = try {
                    FileSystems.getFileSystem(uri)
                } catch (_: FileSystemNotFoundException) {
                    FileSystems.newFileSystem(uri, emptyMap<String, Any>())
                }
                copyTree(fs.provider().getPath(uri), dir)
            } else {
                copyTree(Paths.get(uri), dir)
            }
            return
        }
        val onDisk = Paths.get("stubs", "storage-seed")
        if (Files.isDirectory(onDisk)) copyTree(onDisk, dir)
    }

    private fun copyTree(source: Path, target: Path) {
        val files = Files.walk(source).use { s -> s.filter { Files.isRegularFile(it) }.toList() }
        for (file in files) {
            val relative = source.relativize(file).toString().replace(file.fileSystem.separator, "/")
            val dest = target.resolve(relative)
            dest.parent?.let { Files.createDirectories(it) }
            Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
