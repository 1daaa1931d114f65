/*
 * Lists every figure type, each with its own FigureColor. There are 7 standard and 9 non-standard
 * constants, and DefGlassSizes chooses between these two groups. Apart from NOT_SET, each type
 * uses a different color.
 */
package com.valmeza.tetris.logic.figure

/**
 * Figure type with its color
 */
enum class FigureType(val color: FigureColor) {

    /**
     * Matches FigureColor.NOT_SET, and no figure list in DefGlassSizes includes it.
     */
    NOT_SET(FigureColor.NOT_SET),

    // standard
    HERO(FigureColor.AQUA_BLUE),
    SMASHBOY(FigureColor.YELLOW),
    TEEWEE(FigureColor.VIOLET),
    ORANGE_RICKY(FigureColor.ORANGE),
    BLUE_RICKY(FigureColor.ROYAL_BLUE),
    CLEVELAND_Z(FigureColor.RED),
    RHODE_ISLAND_Z(FigureColor.GREEN),

    // non-standard
    A_HERO(FigureColor.PINK),
    A_PLUS(FigureColor.CYAN),
    A_T(FigureColor.MAGENTA),
    A_GATE(FigureColor.BROWN),
    A_WEGA(FigureColor.LIME),
    A_Z(FigureColor.TEAL),
    A_Z_2(FigureColor.PURPLE),
    A_ZU(FigureColor.GOLD),
    A_ZU_2(FigureColor.SILVER);


    /**
     * Returns the same value as the color property.
     */
    fun color(): FigureColor = this.color
}
