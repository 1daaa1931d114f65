/*
 * Supplies class-keyed SLF4J loggers and routes java.util.logging records into SLF4J.
 */
package com.valmeza.common.log

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.bridge.SLF4JBridgeHandler

inline fun <reified T : Any> T.logger(): Logger = LoggerFactory.getLogger(T::class.java)

fun initLog() {
    SLF4JBridgeHandler.removeHandlersForRootLogger()
    SLF4JBridgeHandler.install()

    val rootLogger = java.util.logging.Logger.getLogger("")

    // FINEST lets java.util.logging hand over every record, so the SLF4J backend decides the
    // filtering.
    rootLogger.level = java.util.logging.Level.FINEST
}
