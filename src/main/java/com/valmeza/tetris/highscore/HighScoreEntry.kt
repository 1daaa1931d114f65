/*
 * Holds one high-score record: score, timing, game settings, optional statistics, and a replay
 * kept either inline or referenced by id.
 */
package com.valmeza.tetris.highscore

import com.valmeza.tetris.replay.ReplayData
import com.valmeza.tetris.saved.GameStatistics

data class HighScoreEntry(
    val score: Long,
    val gameTimeMs: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val playerName: String = "local",
    val usedAdvancedFigures: Boolean = false,
    val gameDurationMinutes: Int = 5,
    val startingLevel: Int = 0,
    val statistics: GameStatistics? = null,
    val replayData: ReplayData? = null, // Replay data stored inline
    val replayId: String? = null // ID of a replay stored separately
) {
    /**
     * True if an inline replay exists or the replay id is neither null nor empty.
     */
    fun hasReplay(): Boolean = replayData != null || !replayId.isNullOrEmpty()
}
