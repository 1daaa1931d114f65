package com.valmeza.tetris.saved

import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.FigureType

// Snapshot DTO for a figure's type, shape index and position
data class SavedFigureState(
    val type: FigureType,
    val shapeIdx: Int,
    val posX: Int,
    val posY: Int
) {
    companion object {
        /**
         * Flattens the Coo position into posX and posY, so the snapshot stores plain ints.
         */
        fun from(type: FigureType, shapeIdx: Int, pos: Coo) = SavedFigureState(type, shapeIdx, pos.x, pos.y)
    }
}
