/*
 * Gates the program's start in three steps: a desktop version check, then the sign-in form, then a
 * plan gate for the signed-in uid. OfficeRoot waits for the version result and stops there if an
 * update is required. Otherwise it follows the auth state flow and shows LoginScreen or ProGate.
 * ProGate watches the user's profile, resolves an OfficeAccess from each value and stores it in
 * OfficeSession before showing the shell, a blocking message, or a load error. Every sign-out
 * button runs its sign-out call first and only then OfficeSession.clear().
 */
package com.draleria.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.draleria.shared.data.DesktopUpdateCheck
import com.draleria.shared.data.OfficeAccess
import com.draleria.shared.data.OfficeAuthRepository
import com.draleria.shared.data.OfficeProfileRepository
import com.draleria.shared.data.OfficeSession
import com.draleria.shared.data.fetchDesktopUpdateCheck
import com.draleria.shared.data.resolveOfficeAccess
import com.draleria.shared.model.OfficeUserProfile
import com.draleria.shared.platform.openUriInBrowser
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The program's root: the update gate, then the sign-in screen or, once a uid is signed in, the
 * plan gate for that uid.
 */
@Composable
fun OfficeRoot() {
    // Remembered so one repository lives across recompositions; the auth LaunchedEffect below is
    // keyed on this instance.
    val authRepo = remember { OfficeAuthRepository() }
    // Null means the check has not finished yet, which shows the "Comprobando versión…" screen.
    var update by remember { mutableStateOf<DesktopUpdateCheck?>(null) }
    LaunchedEffect(Unit) {
        // A failed check lets the program start: it only blocks when config/desktop says so.
        update = runCatching { fetchDesktopUpdateCheck() }.getOrElse { DesktopUpdateCheck(required = false) }
    }
    // Copied into a local val because a delegated property cannot be smart-cast to non-null.
    val check = update
    if (check == null) {
        CenteredMessage("Comprobando versión…", busy = true)
        return
    }
    // When an update is required, the function returns before anything touches auth, so no sign-in
    // state is created.
    if (check.required) {
        CenteredMessage(check.message) {
            Button(onClick = { openUriInBrowser(check.updateUrl) }, colors = officePrimaryButtonColors()) {
                Text("Descargar actualización")
            }
        }
        return
    }
    // Seeded with the current uid so an already signed-in user goes straight to ProGate; an empty
    // string stands for signed out.
    val uid = remember { mutableStateOf(authRepo.currentUid.orEmpty()) }
    // Null uids are mapped to "" so the isBlank test below means signed out.
    LaunchedEffect(authRepo) { authRepo.authState.map { it.orEmpty() }.collect(AuthUidCollector(uid)) }
    // Keying on the uid throws away ProGate's remembered profile, error and effect when the user
    // changes, so a new user never sees the previous user's plan.
    if (uid.value.isBlank()) LoginScreen(authRepo) else key(uid.value) { ProGate(authRepo) }
}

@Composable
private fun LoginScreen(authRepo: OfficeAuthRepository) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(380.dp).officeCardChrome().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Oficina", style = MaterialTheme.typography.headlineSmall, color = OfficeColors.Ink)
            Text("Inicia sesión con tu cuenta.", color = OfficeColors.Muted)
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text("Email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // An empty string means no error, so the failure text is shown only while this value
            // is non-empty.
            if (error.value.isNotEmpty()) Text(error.value, color = OfficeColors.Danger)
            // The button turns loading on and clears the old error before launching, so it is
            // disabled at once and cannot start a second attempt. It is enabled only with a
            // non-blank email and a non-empty password.
            Button(
                onClick = {
                    loading.value = true
                    error.value = ""
                    scope.launch { attemptLogin(authRepo, email, password, loading, error) }
                },
                enabled = !loading.value && email.value.isNotBlank() && password.value.isNotEmpty(),
                colors = officePrimaryButtonColors(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (loading.value) "Entrando…" else "Entrar") }
        }
    }
}

/** Turns a sign-in failure into a Spanish message, from the error code in its text. */
fun friendlyLoginError(e: Throwable): String {
    // A null message becomes "", so every check below simply fails to match.
    val text = e.message.orEmpty()
    return when {
        // Checks run in order and the first match wins, ignoring case. For example,
        // "INVALID_EMAIL" matches none of these codes and falls through to the next check.
        listOf("INVALID_LOGIN_CREDENTIALS", "INVALID_PASSWORD", "EMAIL_NOT_FOUND", "USER_NOT_FOUND", "INVALID_CREDENTIAL")
            .any { text.contains(it, ignoreCase = true) } -> "Email o contraseña incorrectos."
        text.contains("INVALID_EMAIL", ignoreCase = true) -> "El email no es válido."
        text.contains("TOO_MANY_ATTEMPTS", ignoreCase = true) -> "Demasiados intentos. Espera unos minutos y vuelve a probar."
        text.contains("USER_DISABLED", ignoreCase = true) -> "Esta cuenta está desactivada."
        // Any text containing "network", in any case, gets this message.
        text.contains("NETWORK", ignoreCase = true) -> "Sin conexión. Revisa tu red e inténtalo de nuevo."
        else -> e.message ?: "No se pudo iniciar sesión."
    }
}

/**
 * Loads the signed-in user's profile and resolves the office access from it on every emission;
 * only a writable or read-only access reaches the shell.
 */
@Composable
private fun ProGate(authRepo: OfficeAuthRepository) {
    val profile = remember { mutableStateOf<OfficeUserProfile?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The Unit key runs this once per ProGate instance, and OfficeRoot's key(uid) makes a new
    // instance for each user.
    LaunchedEffect(Unit) {
        // Built inside flow {} so a failure while building (no uid) reaches catch too.
        flow { emitAll(OfficeProfileRepository().observeProfile()) }
            .catch { proGateLoadFailure(this, it, loadError) }
            .collect(ProfileCollector(profile, loadError))
    }
    val error = loadError.value
    val current = profile.value
    // The error is checked first, so it wins even after a profile has arrived.
    when {
        error != null -> CenteredMessage(error) {
            OutlinedButton(onClick = { scope.launch { proGateSignOut(authRepo); OfficeSession.clear() } }) {
                Text("Cerrar sesión")
            }
        }
        // Sign-out is offered while the profile loads, so the user is not stuck on this screen.
        current == null -> CenteredMessage("Comprobando tu plan…", busy = true) {
            OutlinedButton(onClick = { scope.launch { proGateSignOut(authRepo); OfficeSession.clear() } }) {
                Text("Cerrar sesión")
            }
        }
        else -> {
            // Recomputed only when the profile value changes. The also step stores the access in
            // OfficeSession before requireWritable below reads it, so that order must stay.
            val access = remember(current) { resolveOfficeAccess(current).also { OfficeSession.access = it } }
            if (access is OfficeAccess.Blocked) {
                // The reason is the same text the repositories give when they refuse a write.
                val why = runCatching { OfficeSession.requireWritable() }.exceptionOrNull()?.message.orEmpty()
                CenteredMessage(why) {
                    OutlinedButton(onClick = { scope.launch { proGateDeniedSignOut(authRepo); OfficeSession.clear() } }) {
                        Text("Cerrar sesión")
                    }
                }
            } else {
                // Content below is marked read-only exactly when the resolved access is not
                // writable.
                CompositionLocalProvider(LocalOfficeReadOnly provides !access.isWritable) {
                    OfficeShell(authRepo, access)
                }
            }
        }
    }
}

/**
 * Shared centered layout for status screens: an optional spinner, then the text, then the caller's
 * action buttons.
 */
@Composable
private fun CenteredMessage(text: String, busy: Boolean = false, actions: @Composable () -> Unit = {}) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(460.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (busy) CircularProgressIndicator(color = OfficeColors.Teal)
            Text(text, color = OfficeColors.Ink)
            actions()
        }
    }
}
