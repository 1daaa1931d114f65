/*
 * Keeps a running Long total for the OLD mode: each placed figure adds a fixed 5, cleared lines
 * add a value from the table, and addScore adds any amount. The detailed line method reports the
 * line points with 0 as the second field.
 */
package com.valmeza.tetris.score

import com.valmeza.tetris.logic.dto.ScoreIncrement

/**
 * Менеджер очков для классической игры с фиксированными очками
 */
class OldScoreManager : ScoreManager {
    override fun getName() = "OLD"

    companion object {
        const val POINTS_PER_FIGURE = 5
        const val POINTS_PER_SECOND = 1
        /**
         * Line counts outside 0..4 have no entry and score 0; for example, clearing 3 lines adds
         * 700.
         */
        val SCORES_FOR_LINES = mapOf(
            0 to 0,
            1 to 100,
            2 to 300,
            3 to 700,
            4 to 1500
        )
    }

    private var score: Long = 0

    override fun addScoreForFigure(): Long {
        score += POINTS_PER_FIGURE
        return POINTS_PER_FIGURE.toLong()
    }

    override fun onFigurePlacedNoLines() {
        // В OLD режиме ничего не делаем
    }

    override fun addScoreForLines(lines: Int): Long {
        val pointsToAdd = (
            (SCORES_FOR_LINES[lines]
                ?: 0))
        score += pointsToAdd

        return pointsToAdd.toLong()
    }

    override fun addScoreForLinesDetailed(lines: Int): ScoreIncrement {
        val linePoints = (
            (SCORES_FOR_LINES[lines]
                ?: 0))
        score += linePoints

        return ScoreIncrement(linePoints.toLong(), 0L)
    }

    override fun calculateTimeScore(seconds: Long): Long {
        // Only computes seconds times 1 and leaves score unchanged; the result counts only if
        // passed to addScore.
        return seconds * POINTS_PER_SECOND
    }

    override fun addScore(points: Long) {
        score += points
    }

    override fun getCurrentScore(): Long = score
}
