package com.draleria.shared.data

import kotlinx.serialization.Serializable

/**
 * Serializable body holding only the budget id; private, so only this file can use it.
 */
@Serializable
private data class ClientLinkBudgetRequest(val budgetId: String)
