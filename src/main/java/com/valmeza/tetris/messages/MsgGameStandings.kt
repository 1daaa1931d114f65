/*
 * Message that maps string keys to player standings for one game and adds a best score.
 */
package com.valmeza.tetris.messages

import java.util.UUID

class MsgGameStandings(gameId: UUID, val standings: Map<String, PlayerStanding>, val bestScore: Int) : MsgBaseTetris(gameId)
