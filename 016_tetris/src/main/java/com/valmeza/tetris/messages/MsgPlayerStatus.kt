package com.valmeza.tetris.messages

import java.util.UUID

/**
 * Reports one player, identified by playerId.
 */
class MsgPlayerStatus(gameId: UUID, val playerId: String, val score: Int, val stillInGame: Boolean) : MsgBaseTetris(gameId)
