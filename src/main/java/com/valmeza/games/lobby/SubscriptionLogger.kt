/*
 * Logs each subscription subject together with the file and line of the code that called
 * logSubscription.
 */
package com.valmeza.games.lobby

import org.slf4j.LoggerFactory

object SubscriptionLogger {
    private val log = LoggerFactory.getLogger(SubscriptionLogger::class.java)

    fun logSubscription(subject: String) {
        val stackTrace = Throwable().stackTrace
        // Index 0 is logSubscription itself, where the Throwable was created, so index 1 is its
        // direct caller, such as LobbyClientImpl's init block.
        val caller = stackTrace[1]
        log.info("Subscribing to '$subject' at ${caller.fileName}:${caller.lineNumber}")
    }
}
