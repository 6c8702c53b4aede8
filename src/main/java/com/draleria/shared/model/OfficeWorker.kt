package com.draleria.shared.model

/**
 * Secretaria / empleada vinculada a la organización del propietario.
 */
data class OfficeWorker(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val notes: String = "",
    val isOwner: Boolean = false,
    val active: Boolean = true,
    /** Uid de autenticación vinculado al trabajador. null = ninguno. */
    val authUid: String? = null,
    /** Email con el que se invitó al trabajador. */
    val inviteEmail: String = "",
    /** Email que quedó vinculado tras la invitación. */
    val linkedEmail: String = "",
    /** Obra por defecto de trabajo de esta empleada. null = ninguna. */
    val defaultBudgetId: String? = null,
    /** Título de la obra por defecto. */
    val defaultBudgetTitle: String = "",
    /** Nombre del cliente de la obra por defecto. */
    val defaultClientName: String = ""
)
