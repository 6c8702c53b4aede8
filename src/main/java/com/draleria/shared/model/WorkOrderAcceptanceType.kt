/*
 * Holds four string codes for work order acceptance types.
 */
package com.draleria.shared.model

object WorkOrderAcceptanceType {
    const val BUDGET = "budget"
    const val EXTRAS = "extras"
    const val EXTERNAL = "external"
    const val CLIENT_PORTAL = "client_portal"
}
