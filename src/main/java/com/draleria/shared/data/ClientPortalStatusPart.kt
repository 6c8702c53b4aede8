/*
 * Pairs one piece of status text with its ClientPortalStatusTone.
 */
package com.draleria.shared.data

data class ClientPortalStatusPart(val text: String, val tone: ClientPortalStatusTone)
