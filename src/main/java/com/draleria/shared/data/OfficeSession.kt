/*
 * Holds one process-wide office access state, which starts as, and is reset by clear to, Blocked
 * with reason Free. Editing code calls requireWritable before it writes; when access is not
 * writable, it throws IllegalStateException with a Spanish message picked by access variant and
 * block reason.
 */
package com.draleria.shared.data

/**
 * Estado de acceso de la oficina en el escritorio.
 * Solo se permite editar cuando el acceso actual es escribible.
 */
object OfficeSession {
    /**
     * Volatile, so a value set on one thread is seen by threads that read it later.
     */
    @Volatile
    var access: OfficeAccess = OfficeAccess.Blocked(OfficeAccess.BlockReason.Free)

    fun requireWritable() {
        // The message lambda runs only on failure and reads access again.
        check(access.isWritable) {
            when (val a = access) {
                is OfficeAccess.ReadOnlyGrace -> "Oficina en solo lectura. Renueva Pro en la app del móvil para editar."
                is OfficeAccess.Blocked -> when (a.reason) {
                    OfficeAccess.BlockReason.GraceExpired -> "Se acabó el periodo de lectura. Renueva Pro en el móvil."
                    OfficeAccess.BlockReason.Free -> "Oficina en solo lectura. Renueva Pro en la app del móvil para editar."
                    OfficeAccess.BlockReason.Worker -> "Las cuentas de operario no editan desde el PC."
                }
                else -> "Oficina en solo lectura. Renueva Pro en la app del móvil para editar."
            }
        }
    }

    fun clear() {
        access = OfficeAccess.Blocked(OfficeAccess.BlockReason.Free)
    }
}
