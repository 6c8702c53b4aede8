package com.draleria.shared.data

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
