package com.valmeza.tetris.messages

/**
 * S→C: leaderboard entries for the requested [period].
 */
class MsgTopScoresList(
    val period: TopScoresPeriod,
    val entries: List<TopScoreEntry>,
) : MsgBaseTetris(SENTINEL_GAME_ID)
