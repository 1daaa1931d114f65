/*
 * Lists the four outcomes that a figure move can report.
 */
package com.valmeza.tetris.logic.dto

enum class MoveFigureResult{
    MOVING, FITTED, OVER, SHRINKING
}
