/*
 * Takes a Throwable and changes no state, so the error is dropped.
 */
package com.draleria.shared.ui

internal suspend fun clientsPaneBudgetsErrorHandler(e: Throwable) {
        }
