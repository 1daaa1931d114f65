/*
 * Drops INFO events from loggers whose names end in ".PhysicsRigidBody" when the text begins with
 * "Created ", and returns NEUTRAL for all other events.
 */
package com.valmeza.common.log

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply

class LogMessageFilter : Filter<ILoggingEvent>() {

    override fun decide(event: ILoggingEvent): FilterReply {
        if (event.level == Level.INFO) {
            val loggerName = event.loggerName
            if (loggerName.endsWith(".PhysicsRigidBody")) {
                // event.message is the raw message pattern before argument substitution, so only
                // its fixed prefix is tested.
                val msg = event.message
                if (msg.startsWith("Created ")) {
                    return FilterReply.DENY
                }
            }
        }
        return FilterReply.NEUTRAL
    }
}
