/*
 * Message that carries a game id and a list of figure states.
 */
package com.valmeza.tetris.messages

import com.valmeza.tetris.logic.figure.FigureState
import java.util.UUID

class MsgNextFigures(gameId: UUID, val figures: List<FigureState>) : MsgBaseTetris(gameId)
