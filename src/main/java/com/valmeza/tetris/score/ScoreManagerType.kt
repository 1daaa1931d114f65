package com.valmeza.tetris.score

/**
 * Типы менеджеров очков
 */
enum class ScoreManagerType {
    OLD,  // Классический режим с фиксированными очками
    /**
     * Selects NewScoreManager in ScoreManagerFactory.
     */
    NEW
}
