package com.valmeza.tetris.messages

import java.util.UUID

/**
 * Carries only the game id and a Long timestamp.
 */
class MsgGameStarted(gameId: UUID, val timestamp: Long) : MsgBaseTetris(gameId)
