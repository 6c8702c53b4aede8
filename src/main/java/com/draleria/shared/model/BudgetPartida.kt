/*
 * Named, ordered budget section whose status defaults to open, uncompleted.
 */
package com.draleria.shared.model

data class BudgetPartida(
    val id: String = "",
    val name: String = "",
    val order: Int = 0,
    val status: String = BudgetPartidaStatus.OPEN,
    val completedAtMillis: Long? = null,
)
