/*
 * Exception type for a budget plan limit; it carries only a message.
 */
package com.draleria.shared.data

class BudgetPlanLimitException(message: String) : Exception(message)
