package com.draleria.shared.ui

private suspend fun clientsPaneBudgetsErrorHandler(e: Throwable) {
        }
