package com.valmeza.tetris.score

/**
 * Factory for creating score managers
 */
object ScoreManagerFactory {
    /**
     * Creates the new score manager
     * @return new ScoreManager instance
     */
    fun createScoreManager(): ScoreManager {
        // A fresh instance each time, so every caller gets its own score and combo state.
        return NewScoreManager()
    }
}
