/*
 * Holds the figure type, lock time and cracked flag of one saved cell.
 */
package com.valmeza.tetris.saved

import com.valmeza.tetris.logic.figure.FigureType

data class SavedCell(
    val type: FigureType,
    val lockTime: Long,
    val isCracked: Boolean
)
