package com.valmeza.tetris.score

import com.valmeza.tetris.logic.dto.ScoreIncrement

/**
 * Interface for score calculation strategies
 */
interface ScoreManager {
    /**
     * Add points for placing a figure
     * @return points added
     */
    fun addScoreForFigure(): Long

    /**
     * Add points for completing lines
     * @param lines number of completed lines
     * @return points added
     */
    fun addScoreForLines(lines: Int): Long

    /**
     * Add detailed points for lines completion
     * @param lines number of completed lines
     * @return score increment details
     */
    fun addScoreForLinesDetailed(lines: Int): ScoreIncrement

    /**
     * Add points directly
     * @param points number of points to add
     */
    fun addScore(points: Long)

    /**
     * Calculate points for time
     * @param seconds time in seconds
     * @return points for the given time
     */
    fun calculateTimeScore(seconds: Long): Long

    /**
     * Get current score
     * @return current score
     */
    fun getCurrentScore(): Long

    /**
     * Get score manager name for display in UI
     */
    fun getName(): String

    /**
     * Reset combo when a figure is placed without completing lines
     */
    fun onFigurePlacedNoLines()
}
