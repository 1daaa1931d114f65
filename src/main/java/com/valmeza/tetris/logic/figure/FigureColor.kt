/*
 * Figure colors, with NOT_SET for no assigned color.
 */
package com.valmeza.tetris.logic.figure

enum class FigureColor {
    NOT_SET,

    ROYAL_BLUE, YELLOW, RED, GREEN, ORANGE, VIOLET, AQUA_BLUE,

    WHITE, PINK, CYAN, MAGENTA, BROWN, LIME, TEAL, PURPLE, GOLD, SILVER
}
