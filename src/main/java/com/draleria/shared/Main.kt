package com.draleria.shared

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.draleria.shared.data.DesktopAppVersion
import com.draleria.shared.ui.OfficeRoot

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Oficina v${DesktopAppVersion.VERSION_NAME}",
        state = rememberWindowState(width = 1280.dp, height = 820.dp),
    ) {
        MaterialTheme { OfficeRoot() }
    }
}
