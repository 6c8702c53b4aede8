/*
 * Carries a budget's id, title, client name and sent timestamp.
 */
package com.draleria.shared.model

data class AwaitingReplyAlert(
    val budgetId: String,
    val title: String,
    val clientName: String,
    val sentAtMillis: Long,
)
