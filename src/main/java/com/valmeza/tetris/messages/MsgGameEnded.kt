/*
 * Message that carries a game's id along with its players' final standings as a list.
 */
package com.valmeza.tetris.messages

import java.util.UUID

class MsgGameEnded(gameId: UUID, val finalStandings: List<PlayerStanding>): MsgBaseTetris(gameId)
