package com.draleria.shared.data

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore

/**
 * Only required must be given; the URL and message default to the standard download link and
 * notice.
 */
data class DesktopUpdateCheck(
    val required: Boolean,
    val updateUrl: String = DesktopAppVersion.DEFAULT_DOWNLOAD_URL,
    val message: String = DEFAULT_MESSAGE,
) {
    companion object {
        const val DEFAULT_MESSAGE =
            "Se necesita actualizar la aplicación. Descarga la última versión de oficina desde nuestra web para seguir usándola."
    }
}

/**
 * Reads config/desktop: an update is required when this build's VERSION_CODE is below its
 * minVersionCode; updateUrl and message replace the defaults when given.
 */
suspend fun fetchDesktopUpdateCheck(): DesktopUpdateCheck {
    val doc = Firebase.firestore.collection("config").document("desktop").get()
    val minVersionCode = doc.get<Long?>("minVersionCode") ?: 0L
    return DesktopUpdateCheck(
        required = DesktopAppVersion.VERSION_CODE < minVersionCode,
        updateUrl = doc.get<String?>("updateUrl")?.takeIf { it.isNotBlank() } ?: DesktopAppVersion.DEFAULT_DOWNLOAD_URL,
        message = doc.get<String?>("message")?.takeIf { it.isNotBlank() } ?: DesktopUpdateCheck.DEFAULT_MESSAGE,
    )
}
