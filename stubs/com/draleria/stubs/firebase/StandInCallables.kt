// Stand-in for the Firebase callable functions (their servers can't be reached): createClientLink
// and revokeClientLink do their work on the stand-in store for the signed-in uid.
//  - createClientLink {budgetId} -> {linkId, url, expiresAtMillis}: sets
//    clientPortalLinkActive = true on users/{uid}/budgets/{budgetId} and records the link in
//    users/{uid}/clientLinks/{linkId}; url = portal base (setting `oficina.portalBaseUrl`, env
//    OFICINA_PORTAL_BASE_URL, default https://portal.invalid/p/) + linkId; expires 30 days on.
//  - revokeClientLink {budgetId} -> {revoked}: deactivates the budget's active links and clears
//    the flag.
// Errors: not signed in -> UNAUTHENTICATED, unknown budget -> NOT_FOUND, no budgetId ->
// INVALID_ARGUMENT, unknown function -> NOT_FOUND.
package com.draleria.stubs.firebase

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.security.SecureRandom

object StandInCallables {
    private const val LINK_DAYS = 30L
    private const val DAY_MS = 86_400_000L
    private val random = SecureRandom()

    fun portalBaseUrl(): String =
        StandInStore.setting("oficina.portalBaseUrl", "OFICINA_PORTAL_BASE_URL") ?: "https://portal.invalid/p/"

    internal fun call(name: String, payload: Any?): Any? = when (name) {
        "createClientLink" -> createClientLink(payload)
        "revokeClientLink" -> revokeClientLink(payload)
        else -> throw StandInFirebaseException("NOT_FOUND", "Function $name does not exist.")
    }

    private fun signedInUid(): String = Firebase.auth.currentUser?.uid
        ?: throw StandInFirebaseException("UNAUTHENTICATED", "The request has no signed-in user.")

    private fun budgetIdOf(payload: Any?): String =
        ((payload as? Map<*, *>)?.get("budgetId") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw StandInFirebaseException("INVALID_ARGUMENT", "budgetId is required.")

    private fun budgetPath(uid: String, budgetId: String): String {
        val path = "users/$uid/budgets/$budgetId"
        StandInStore.read(path) ?: throw StandInFirebaseException("NOT_FOUND", "Budget $budgetId not found.")
        return path
    }

    private fun createClientLink(payload: Any?): Map<String, Any?> {
        val uid = signedInUid()
        val budgetId = budgetIdOf(payload)
        val budgetPath = budgetPath(uid, budgetId)
        val linkId = newLinkId()
        val now = System.currentTimeMillis()
        val expiresAt = now + LINK_DAYS * DAY_MS
        val url = portalBaseUrl() + linkId
        StandInStore.set(
            "users/$uid/clientLinks/$linkId",
            mapOf(
                "budgetId" to budgetId,
                "url" to url,
                "active" to true,
                "createdAtMillis" to now,
                "expiresAtMillis" to expiresAt,
            ),
            merge = false,
        )
        StandInStore.update(budgetPath, mapOf("clientPortalLinkActive" to true))
        return mapOf("linkId" to linkId, "url" to url, "expiresAtMillis" to expiresAt)
    }

    private fun revokeClientLink(payload: Any?): Map<String, Any?> {
        val uid = signedInUid()
        val budgetId = budgetIdOf(payload)
        val budgetPath = budgetPath(uid, budgetId)
        val now = System.currentTimeMillis()
        var revoked = 0L
        for ((linkId, link) in StandInStore.list("users/$uid/clientLinks")) {
            if (link["budgetId"] == budgetId && link["active"] == true) {
                StandInStore.update(
                    "users/$uid/clientLinks/$linkId",
                    mapOf("active" to false, "revokedAtMillis" to now),
                )
                revoked++
            }
        }
        StandInStore.update(budgetPath, mapOf("clientPortalLinkActive" to false))
        return mapOf("revoked" to revoked)
    }

    private fun newLinkId(): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return buildString { repeat(24) { append(chars[random.nextInt(chars.length)]) } }
    }
}
