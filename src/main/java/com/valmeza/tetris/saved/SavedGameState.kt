/*
 * Bundles one saved game into an immutable value with its settings, board size, level, timing,
 * score, current figure and stacked cells.
 */
package com.valmeza.tetris.saved

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.replay.ReplayEvent

/**
 * Statistics and replay events default to null, so callers may leave them out, and data-class
 * equality compares every property, including the nested lists.
 */
data class SavedGameState(
    val createdAt: Long,
    val settings: TetrisGameSettings,
    val width: Int,
    val height: Int,
    val level: Int,
    val nextFiguresCount: Int,
    val elapsedMs: Long,
    val totalScore: Long,
    val lastCrackTime: Long,
    val currentFigure: SavedFigureState,
    val stack: List<List<SavedCell>>,
    val statistics: GameStatistics? = null,
    val replayEvents: List<ReplayEvent>? = null
)
