package com.draleria.shared.data

sealed class OfficeAccess {
    /** Suscripción Pro activa. */
    data object Full : OfficeAccess()

    /** Cliente gratuito con acceso limitado. */
    data object FreeLimited : OfficeAccess()

    /** Pro caducado: solo lectura hasta [daysLeft] días. */
    data class ReadOnlyGrace(val daysLeft: Int) : OfficeAccess() {
        init {
            // Values outside 1 to OFFICE_GRACE_DAYS throw IllegalArgumentException.
            require(daysLeft in 1..OFFICE_GRACE_DAYS)
        }
    }

    data class Blocked(val reason: BlockReason) : OfficeAccess()

    enum class BlockReason {
        Free,
        GraceExpired,
        Worker,
    }

    /**
     * A grace state is readable but not writable; Blocked is neither readable nor writable.
     */
    val isWritable: Boolean get() = this is Full || this is FreeLimited
    val isReadable: Boolean get() = this is Full || this is FreeLimited || this is ReadOnlyGrace
    val isFreeLimited: Boolean get() = this is FreeLimited
}
