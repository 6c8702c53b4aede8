/*
 * Holds a named crew of worker ids with an optional default budget, its title and client.
 */
package com.draleria.shared.model

data class OfficeWorkCrew(
    val id: String = "",
    val name: String = "",
    val workerIds: List<String> = emptyList(),
    val defaultBudgetId: String? = null,
    val defaultBudgetTitle: String = "",
    val defaultClientName: String = "",
)
