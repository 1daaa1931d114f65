/*
 * Mutable state of a figure in play: its type, shape index and position.
 */
package com.valmeza.tetris.logic.figure

import com.valmeza.tetris.logic.Coo

data class FigureState(
    var type: FigureType,
    var shapeIdx: Int,
    var position: Coo // position inside Glass
)
