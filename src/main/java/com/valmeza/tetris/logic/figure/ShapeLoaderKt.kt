package com.valmeza.tetris.logic.figure

/**
 * Loads all seven figure types to check that each resource exists and parses.
 */
fun main(){
    val sl = ShapeLoader()
    sl.loadFigures(
        arrayOf(
            FigureType.HERO,
            FigureType.BLUE_RICKY,
            FigureType.CLEVELAND_Z,
            FigureType.ORANGE_RICKY,
            FigureType.RHODE_ISLAND_Z,
            FigureType.SMASHBOY,
            FigureType.TEEWEE,
        ).toList()
    )

}
