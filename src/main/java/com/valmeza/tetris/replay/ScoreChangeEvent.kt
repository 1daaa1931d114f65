/*
 * Replay event holding the points just added and the resulting total score.
 */
package com.valmeza.tetris.replay

data class ScoreChangeEvent(
    override val timestampMs: Long,
    val pointsAdded: Long,
    val newTotal: Long
) : ReplayEvent()
