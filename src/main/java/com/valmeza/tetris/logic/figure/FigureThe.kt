/*
 * Pairs a FigureType with the list of FigureShape entries it can take.
 */
package com.valmeza.tetris.logic.figure

data class FigureThe(
    val type: FigureType,
    val shapes: List<FigureShape>
)
