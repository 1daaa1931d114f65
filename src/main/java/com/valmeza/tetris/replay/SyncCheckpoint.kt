/*
 * Replay event capturing score, lines cleared and level at one moment.
 */
package com.valmeza.tetris.replay

data class SyncCheckpoint(
    override val timestampMs: Long,
    val score: Long,
    val linesCleared: Int,
    val level: Int
) : ReplayEvent()
