package com.draleria.shared.data

import kotlinx.serialization.Serializable

/**
 * Serializable body holding only the budget id.
 */
@Serializable
internal data class ClientLinkBudgetRequest(val budgetId: String)
