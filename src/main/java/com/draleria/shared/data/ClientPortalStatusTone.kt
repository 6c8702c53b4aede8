/*
 * Five status tones; reordering entries changes their ordinal values.
 */
package com.draleria.shared.data

enum class ClientPortalStatusTone {
    SENT_OK,
    LINK_PENDING,
    VIEWED_OK,
    NOT_OPENED,
    NO_REPLY,
}
