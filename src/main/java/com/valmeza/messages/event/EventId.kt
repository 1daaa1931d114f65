/*
 * Identifies an event by source UUID plus numeric id, and data-class equality compares both
 * fields.
 */
package com.valmeza.messages.event

import java.util.UUID

data class EventId(val source: UUID, val id : Long)
