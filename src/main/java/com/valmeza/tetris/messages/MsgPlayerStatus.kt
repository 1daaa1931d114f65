package com.valmeza.tetris.messages

import java.util.UUID

/**
 * Player status update.
 *
 * @param score       current or final score
 * @param stillInGame false once the player's glass is full
 * @param glassHeight number of filled rows
 */
class MsgPlayerStatus(
    gameId: UUID,
    val playerId: String,
    val score: Int,
    val stillInGame: Boolean,
    val glassHeight: Int = 0,
) : MsgBaseTetris(gameId)
