// Stand-in for the Firebase Auth SDK (its servers can't be reached). Sign-in checks the accounts
// held in the stand-in store file (top-level "accounts": uid, email, password). A wrong password
// or an unknown e-mail fails with "INVALID_LOGIN_CREDENTIALS" in the message. Only the members
// the data layer calls are here: currentUser, authStateChanged, signInWithEmailAndPassword,
// signOut, FirebaseUser.uid.
package dev.gitlive.firebase.auth

import com.draleria.stubs.firebase.StandInFirebaseException
import com.draleria.stubs.firebase.StandInStore
import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** The signed-in user. A plain class: each sign-in is a new user object. */
class FirebaseUser internal constructor(val uid: String) {
    override fun toString(): String = "FirebaseUser(uid=$uid)"
}

/** The value signInWithEmailAndPassword returns (the callers ignore it). */
class AuthResult internal constructor()

class FirebaseAuth internal constructor() {
    internal val state = MutableStateFlow<FirebaseUser?>(null)

    /** Synchronous, as in the SDK. */
    val currentUser: FirebaseUser?
        get() = state.value

    /** Emits the current user on collect, then on each sign-in or sign-out. */
    val authStateChanged: Flow<FirebaseUser?>
        get() = state

    suspend fun signInWithEmailAndPassword(email: String, password: String): AuthResult {
        if (email.isBlank() || password.isEmpty()) {
            throw StandInFirebaseException("INVALID_LOGIN_CREDENTIALS", "Missing e-mail or password.")
        }
        val account = StandInStore.account(email)
        if (account == null || account.password != password) {
            throw StandInFirebaseException(
                "INVALID_LOGIN_CREDENTIALS",
                "The supplied auth credential is incorrect, malformed or has expired.",
            )
        }
        val user = FirebaseUser(account.uid)
        state.value = user
        return AuthResult()
    }

    suspend fun signOut() {
        state.value = null
    }
}

private val authInstance = FirebaseAuth()

val Firebase.auth: FirebaseAuth
    get() = authInstance

/** Used by StandInStore.open to restart signed out. */
internal fun standInSignOut() {
    authInstance.state.value = null
}
