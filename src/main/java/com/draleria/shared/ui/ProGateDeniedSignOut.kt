/*
 * Suspends while the repository logs the current user out.
 */
package com.draleria.shared.ui

import com.draleria.shared.data.OfficeAuthRepository

suspend fun proGateDeniedSignOut(authRepo: OfficeAuthRepository) {
    authRepo.logout()
}
