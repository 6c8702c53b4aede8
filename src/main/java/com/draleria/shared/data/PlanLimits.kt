package com.draleria.shared.data

import com.draleria.shared.model.Budget

/** límites del plan gratuito.
 *  el conteo es por SLOT OCUPADO: "draft" ocupa un hueco de borrador y
 *  cualquier estado no vacío distinto de borrador/archivado ocupa una plaza
 *  de envío. ARCHIVED no ocupa ni un hueco ni una plaza de envío.
 *  Se usa el máximo entre el contador persistente de vida y el contador vivo
 *  derivado de los presupuestos visibles. */
object PlanLimits {
    /**
     * the messages below hardcode 10 and 3, so changing a limit means changing its message too.
     */
    const val FREE_DRAFT_LIMIT = 10
    const val FREE_SENT_LIMIT = 3

    /** mensaje del límite de borradores. */
    const val DRAFT_LIMIT_MESSAGE =
        "Has usado tus 10 borradores del plan gratuito. Borrar un borrador no libera hueco. Pasa a Pro para seguir creando."

    /** mensaje del límite de envíos. */
    const val SENT_LIMIT_MESSAGE =
        "Has usado tus 3 envíos del plan gratuito. Borrar un presupuesto enviado no libera hueco. Pasa a Pro para seguir enviando."

    /** reconoce un slot que cuenta para el límite de enviados: cualquier
        status no vacío distinto de borrador y archivado. */
    fun isSentSlot(status: String?): Boolean =
        !status.isNullOrBlank() && status != "draft" && status != "archived"

    /** reconoce un slot que cuenta para el límite de borradores. */
    fun isDraftSlot(status: String?): Boolean = status == "draft"

    /** slots de borrador que ocupan otros presupuestos (excluye el que se edita). */
    fun countDraftsLive(budgets: List<Budget>, excludeId: String? = null): Int =
        budgets.count { it.id != excludeId && isDraftSlot(it.status) }

    /** slots de envío que ocupan otros presupuestos (excluye el que se edita). */
    fun countSentLive(budgets: List<Budget>, excludeId: String? = null): Int =
        budgets.count { it.id != excludeId && isSentSlot(it.status) }

    /** contador acumulado efectivo: el máximo entre el contador de vida y el vivo. */
    fun effectiveLifetimeUsed(lifetimeCount: Int?, liveCount: Int): Int =
        maxOf(lifetimeCount ?: 0, liveCount)

    /**
     * motivo de bloqueo o null si el cambio es válido. Reglas:
     *  - Pro → siempre permitido.
     *  - Plan gratuito:
     *    · guardar en DRAFT sin que ya fuera borrador → bloquea si el contador
     *      efectivo de borradores (máximo de vida y vivos) ya llegó a 10.
     *    · pasar a un estado de envío si el presupuesto no era ya de envío y
     *      el contador efectivo de envíos ya llegó a 3 → bloquea.
     *    · EDITAR o reenviar un envío existente NO cuenta contra plazas.
     *  `fromStatus` es el estado ANTERIOR del documento (null = primer guardado).
     *  el doc ya guardado se excluye del conteo vivo (por ID) para no contarse
     *  dos veces.
     */
    fun violation(
        isPro: Boolean,
        budgets: List<Budget>,
        budgetId: String?,
        fromStatus: String?,
        toStatus: String,
        lifetimeDraftCount: Int? = null,
        lifetimeSentCount: Int? = null,
        replacedBudgetId: String? = null,
    ): String? {
        // with Pro the function returns before any counting, so the lifetime counters are not
        // read.
        if (isPro) return null
        // se descarta el presupuesto reemplazado antes de contar.
        val visible = visible(budgets, replacedBudgetId)
        return when {
            // a draft is never a sent slot, so the two branches cannot overlap and their order
            // does not change the result.
            isDraftSlot(toStatus) -> {
                // ya era borrador → editarlo no cuenta contra el límite.
                if (isDraftSlot(fromStatus)) null
                else if (effectiveLifetimeUsed(lifetimeDraftCount, countDraftsLive(visible, budgetId)) >= FREE_DRAFT_LIMIT) DRAFT_LIMIT_MESSAGE
                else null
            }
            // a toStatus of "archived" or blank falls through to else and is never blocked.
            isSentSlot(toStatus) -> {
                // ya estaba enviado (o posterior) → editar/reenviar no cuenta.
                if (isSentSlot(fromStatus)) null
                else if (effectiveLifetimeUsed(lifetimeSentCount, countSentLive(visible, budgetId)) >= FREE_SENT_LIMIT) SENT_LIMIT_MESSAGE
                else null
            }
            else -> null
        }
    }

    /**
     * the replaced budget is dropped so its slot does not count against the new one.
     */
    private fun visible(budgets: List<Budget>, replacedBudgetId: String?): List<Budget> =
        budgets.filter { it.id != replacedBudgetId }
}
