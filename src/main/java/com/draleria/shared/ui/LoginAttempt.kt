/*
 * Signs in with the current email and password states, then reports the outcome through the
 * loading and error states.
 */
package com.draleria.shared.ui

import androidx.compose.runtime.MutableState
import com.draleria.shared.data.OfficeAuthRepository

suspend fun attemptLogin(
    authRepo: OfficeAuthRepository,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>
) {
    val result = authRepo.login(emailState.value, passwordState.value)
    // Reset whether the login succeeded or failed.
    loadingState.value = false
    result.onFailure { e ->
        errorState.value = friendlyLoginError(e)
    }
}
