package com.valmeza.tetris.messages

/**
 * C → S: request aggregate server statistics.
 */
class MsgGetServerStats : MsgBaseTetris(SENTINEL_GAME_ID)
