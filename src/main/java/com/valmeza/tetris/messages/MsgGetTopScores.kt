package com.valmeza.tetris.messages

/**
 * C→S: request the top-score leaderboard for the given time [period].
 */
class MsgGetTopScores(
    val period: TopScoresPeriod,
    val limit: Int = 10,
) : MsgBaseTetris(SENTINEL_GAME_ID)
