/*
 * Immutable record of three Long values: lastSeen, doublePingValue and doublePongValue.
 */
package com.valmeza.games.directory.dto

data class PingData(val lastSeen: Long, val doublePingValue: Long, val doublePongValue: Long);
