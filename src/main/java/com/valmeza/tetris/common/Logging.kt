/*
 * Extension that gives any object an SLF4J logger named after its reified static type.
 */
package com.valmeza.tetris.common

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T: Any> T.logger(): Logger {
    return LoggerFactory.getLogger(T::class.java)
}
