package com.valmeza.tetris.logic.figure

/**
 * NOT_SET pairs with FigureType.NOT_SET; other types take their own color.
 */
enum class FigureColor {
    NOT_SET,
    ROYAL_BLUE,
    YELLOW,
    RED,
    GREEN,
    ORANGE,
    VIOLET,
    AQUA_BLUE,
    WHITE;

}
