package com.valmeza.tetris.messages

import java.util.UUID

/**
 * A single row in the top-score leaderboard.
 * [gameId]      — the Tetris match where the score was set.
 * [timestampMs] — epoch ms when the score was recorded.
 * [valid]       — whether the score is considered valid (true by default).
 */
data class TopScoreEntry(
    val playerId: String,
    val playerName: String,
    val score: Int,
    val gameId: UUID,
    val timestampMs: Long,
    val valid: Boolean = true,
)
