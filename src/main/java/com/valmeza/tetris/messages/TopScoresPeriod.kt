package com.valmeza.tetris.messages

/**
 * Time window used for the top-score leaderboard.
 */
enum class TopScoresPeriod { HOUR, DAY, WEEK, MONTH }
