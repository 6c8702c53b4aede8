/*
 * Build version constants and the fallback download address used by the desktop update check.
 */
package com.draleria.shared.data

object DesktopAppVersion {
    const val VERSION_CODE = 9
    const val VERSION_NAME = "1.0.8"
    const val DEFAULT_DOWNLOAD_URL = "https://office-app.example/descargas/PresupuestosOficina.msi"
}
