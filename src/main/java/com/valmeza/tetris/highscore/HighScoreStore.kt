package com.valmeza.tetris.highscore

/**
 * Scores are kept apart by game duration in minutes and by whether advanced figures were used.
 */
interface HighScoreStore {
    fun saveHighScores(highScores: HighScoreTable)
    fun loadHighScores(): HighScoreTable
    fun loadStandardHighScores(): HighScoreTable  // High scores for standard figures
    fun loadAdvancedHighScores(): HighScoreTable  // High scores for advanced figures
    fun loadHighScoresForConfiguration(gameDurationMinutes: Int, useAdvancedFigures: Boolean): HighScoreTable  // High scores for specific configuration
}
