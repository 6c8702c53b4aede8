package com.draleria.shared.ui

import androidx.compose.runtime.DisposableEffectResult

private class SitePlanFullscreenDisposable(
    private val onSitePlanFullscreen: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Leaving the composition always reports fullscreen as off.
     */
    override fun dispose() {
        onSitePlanFullscreen(false)
    }
}
