package com.valmeza.tetris.messages

/**
 * S → C: response to MsgGetServerStats.
 */
class MsgServerStats(
    val gamesToday: Int,
) : MsgBaseTetris(SENTINEL_GAME_ID)
