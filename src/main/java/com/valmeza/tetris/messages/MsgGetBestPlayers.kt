package com.valmeza.tetris.messages

/**
 * C→S: request the best-players leaderboard (by rating).
 * @param limit  maximum number of entries to return (default 10)
 * @param offset zero-based page offset (top=0, page2=10, ...)
 */
class MsgGetBestPlayers(
    val limit: Int = 10,
    val offset: Int = 0,
) : MsgBaseTetris(SENTINEL_GAME_ID)
