package com.valmeza.tetris.messages

import java.util.UUID

/**
 * C→S: this player's recorded replay bytes for the game.
 */
class MsgPlayerReplay(gameId: UUID, val playerId: String, val replayBytes: ByteArray) : MsgBaseTetris(gameId)
