package com.draleria.shared

import com.draleria.shared.data.OfficeAuthRepository
import com.draleria.shared.data.OfficeProfileRepository
import com.draleria.shared.data.OfficeSession
import com.draleria.shared.data.resolveOfficeAccess
import com.draleria.shared.model.OfficeUserProfile
import com.draleria.stubs.firebase.StandInStorage
import com.draleria.stubs.firebase.StandInStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import java.nio.file.Files
import java.nio.file.Path

/** The accounts of stubs/firebase-seed.json. */
object SeedAccounts {
    const val OWNER_EMAIL = "ana@reformas-demo.example"
    const val OWNER_PASSWORD = "oficina-demo"
    const val OWNER_UID = "uid-owner-ana"
    const val WORKER_EMAIL = "luis@reformas-demo.example"
    const val WORKER_PASSWORD = "obra-demo"
    const val WORKER_UID = "uid-worker-luis"
}

/**
 * JUnit 4 rule shared by the data and UI tests: before each test it points the program's settings
 * (`oficina.store`, `oficina.storage`, `oficina.files`, `oficina.downloads`) at a fresh temp
 * folder, restarts the Firebase stand-in there from the seed (store and storage), and, unless
 * [signInAsOwner] is false, signs in as the seed's owner through [OfficeAuthRepository.login] and
 * applies the plan gate as ui/OfficeApp.kt does (`OfficeSession.access = resolveOfficeAccess`).
 * Afterwards it signs out, clears the session, restores the settings and deletes the folder.
 *
 *     @get:Rule val standIn = StandInRule()
 */
class StandInRule(private val signInAsOwner: Boolean = true) : ExternalResource() {
    /** The test's own folder: store.json, storage/, files/, downloads/. */
    lateinit var dir: Path
        private set

    /** The profile of the last [signIn], as the plan gate saw it. */
    lateinit var profile: OfficeUserProfile
        private set

    private val settings = listOf("oficina.store", "oficina.storage", "oficina.files", "oficina.downloads")
    private val previous = mutableMapOf<String, String?>()

    override fun before() {
        dir = Files.createTempDirectory("oficina-test-")
        settings.forEach { previous[it] = System.getProperty(it) }
        System.setProperty("oficina.store", dir.resolve("store.json").toString())
        System.setProperty("oficina.storage", dir.resolve("storage").toString())
        System.setProperty("oficina.files", dir.resolve("files").toString())
        System.setProperty("oficina.downloads", dir.resolve("downloads").toString())
        StandInStore.open(dir.resolve("store.json"))
        StandInStorage.open(dir.resolve("storage"))
        OfficeSession.clear()
        if (signInAsOwner) signIn(SeedAccounts.OWNER_EMAIL, SeedAccounts.OWNER_PASSWORD)
    }

    override fun after() {
        runBlocking { OfficeAuthRepository().logout() }
        OfficeSession.clear()
        previous.forEach { (key, value) ->
            if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        }
        dir.toFile().deleteRecursively()
    }

    /** Signs in through the program's login, reads the profile and sets the session's access. */
    fun signIn(email: String, password: String): OfficeUserProfile = runBlocking {
        OfficeAuthRepository().login(email, password).getOrThrow()
        profile = OfficeProfileRepository().observeProfile().within()
        OfficeSession.access = resolveOfficeAccess(profile)
        profile
    }
}

/** The first value matching [predicate], failing after [timeoutMillis] instead of hanging. */
suspend fun <T> Flow<T>.within(timeoutMillis: Long = 5_000, predicate: (T) -> Boolean = { true }): T =
    withTimeout(timeoutMillis) { first(predicate) }
