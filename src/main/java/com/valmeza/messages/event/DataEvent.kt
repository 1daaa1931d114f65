package com.valmeza.messages.event

/**
 * Base class for all the data events
 */
open class DataEvent(val time : Float, val eventId: EventId) : Comparable<DataEvent> {

    /**
     * Uses the sign rather than truncating, so 0.3 against 0.1 still gives 1.
     */
    override fun compareTo(other: DataEvent): Int {
        val d = time - other.time
        return when {
            d > 0 -> 1
            d < 0 -> -1
            else -> 0
        }
    }

}
