/*
 * Wraps Firebase authentication, exposing the signed-in user's uid as a flow and a current value.
 */
package com.draleria.shared.data

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OfficeAuthRepository {
    /**
     * Emits null whenever no user is signed in.
     */
    val authState: Flow<String?> = Firebase.auth.authStateChanged.map { it?.uid }

    val currentUid: String?
        get() = Firebase.auth.currentUser?.uid

    /**
     * Trims the email but not the password; any thrown failure becomes a failed Result.
     */
    suspend fun login(email: String, password: String): Result<Unit> =
        runCatching {
            Firebase.auth.signInWithEmailAndPassword(email.trim(), password)
            Unit
        }

    suspend fun logout() =
        Firebase.auth.signOut()
}
