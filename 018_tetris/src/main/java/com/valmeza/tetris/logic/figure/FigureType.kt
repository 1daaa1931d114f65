package com.valmeza.tetris.logic.figure

/**
 * Each constant's name picks its shape file in ShapeLoader, so renaming one breaks loading.
 */
enum class FigureType(val color: FigureColor) {
    NOT_SET(FigureColor.NOT_SET),
    HERO(FigureColor.AQUA_BLUE),
    SMASHBOY(FigureColor.YELLOW),
    TEEWEE(FigureColor.VIOLET),
    ORANGE_RICKY(FigureColor.ORANGE),
    BLUE_RICKY(FigureColor.ROYAL_BLUE),
    CLEVELAND_Z(FigureColor.RED),
    RHODE_ISLAND_Z(FigureColor.GREEN);

    fun color(): FigureColor {
        return color
    }
}
