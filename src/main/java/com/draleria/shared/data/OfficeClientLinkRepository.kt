/*
 * Creates and revokes a client portal link for a budget by calling two cloud functions in the
 * europe-west1 region, and returns each outcome as a Kotlin Result instead of throwing. Both calls
 * trim the budget id, call OfficeSession.requireWritable and turn away worker profiles before
 * reaching the server. Creating a link first marks a draft budget as sent through the budget
 * repository. Exceptions become failures whose text comes from friendlyMessage.
 */
package com.draleria.shared.data

import com.draleria.shared.model.OfficeUserProfile
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.functions.FirebaseFunctions
import dev.gitlive.firebase.functions.functions

class OfficeClientLinkRepository(
    private val budgetRepository: OfficeBudgetRepository = OfficeBudgetRepository(),
) {
    /**
     * Both callables, createClientLink and revokeClientLink, go through this client, so they are
     * resolved in this region.
     */
    private val functions: FirebaseFunctions = Firebase.functions("europe-west1")

    suspend fun createLink(
        budgetId: String,
        profile: OfficeUserProfile? = null,
    ): Result<OfficeClientPortalLink> {
        val cleanId = budgetId.trim()
        if (cleanId.isEmpty()) {
            return Result.failure(IllegalArgumentException("Presupuesto no válido."))
        }
        return try {
            OfficeSession.requireWritable()
            // A null profile passes this check, so only a profile explicitly flagged as a worker
            // is refused.
            if (profile?.isWorker == true) {
                return Result.failure(IllegalStateException("Solo el dueño puede enviar el enlace al cliente."))
            }
            // Runs before the server call, and its failure is returned as is, without the
            // friendlyMessage wrapping from the catch block.
            budgetRepository.markSentIfDraft(cleanId).onFailure { return Result.failure(it) }
            val response = functions.httpsCallable("createClientLink")
                .invoke(ClientLinkBudgetRequest(cleanId))
                .data<CreateClientLinkResponse>()
            // The call can succeed and still return a blank URL, which is reported as a failure.
            if (response.url.isBlank()) {
                return Result.failure(IllegalStateException("No se recibió el enlace."))
            }
            Result.success(
                OfficeClientPortalLink(
                    response.linkId,
                    response.url,
                    response.expiresAtMillis,
                )
            )
        } catch (error: Exception) {
            Result.failure(IllegalStateException(error.friendlyMessage(), error))
        }
    }

    suspend fun revokeLinks(
        budgetId: String,
        profile: OfficeUserProfile? = null,
    ): Result<Int> {
        val cleanId = budgetId.trim()
        if (cleanId.isEmpty()) {
            return Result.failure(IllegalArgumentException("Presupuesto no válido."))
        }
        return try {
            OfficeSession.requireWritable()
            if (profile?.isWorker == true) {
                return Result.failure(IllegalStateException("Solo el dueño puede revocar el enlace."))
            }
            val revoked = functions.httpsCallable("revokeClientLink")
                .invoke(ClientLinkBudgetRequest(cleanId))
                .data<RevokeClientLinkResponse>()
                .revoked
            // The server reports the number of links it revoked, and zero is still returned as
            // success.
            Result.success(revoked)
        } catch (error: Exception) {
            Result.failure(IllegalStateException(error.friendlyMessage(), error))
        }
    }

    // Keeps readable server messages; maps generic function error codes to user text.
    private fun Exception.friendlyMessage(): String {
        val message = message?.trim().orEmpty()
        if (message.isNotBlank() &&
            !message.contains("INTERNAL", ignoreCase = true) &&
            !message.contains("UNAVAILABLE", ignoreCase = true)
        ) {
            return message
        }
        // This is reached only when the message is blank or names INTERNAL or UNAVAILABLE. A blank
        // message falls to the else branch and gets the generic link text.
        return when {
            message.contains("UNAUTHENTICATED", ignoreCase = true) ->
                "Debes iniciar sesión."
            message.contains("NOT_FOUND", ignoreCase = true) ->
                "Presupuesto no encontrado."
            message.contains("FAILED_PRECONDITION", ignoreCase = true) ->
                message.ifBlank { "No se puede crear el enlace en este estado." }
            else -> message.ifBlank { "No se pudo generar el enlace." }
        }
    }
}
