// Stand-in for the Firebase Storage SDK (its servers can't be reached): objects are files in the
// folder named by the setting `oficina.storage` (env OFICINA_STORAGE, default
// ${user.home}/.oficina-desktop/storage), seeded from stubs/storage-seed/ when it holds no
// objects yet (see com.draleria.stubs.firebase.StandInStorage). getDownloadUrl() gives a `file:`
// URI of the object; a missing object fails with "NOT_FOUND" / "object-not-found".
package dev.gitlive.firebase.storage

import com.draleria.stubs.firebase.StandInStorage
import dev.gitlive.firebase.Firebase

class FirebaseStorage internal constructor() {
    fun reference(path: String): StorageReference = StorageReference(path)
}

private val storageInstance = FirebaseStorage()

val Firebase.storage: FirebaseStorage
    get() = storageInstance

class StorageReference internal constructor(private val path: String) {
    /** A URL the object can be read from with java.net.URI(url).toURL().openStream(). */
    suspend fun getDownloadUrl(): String = StandInStorage.downloadUrl(path)
}
