/*
 * Holds shared Vector3f cell sizes, scaled along x, y and z from the 1.0 standard.
 */
package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

/**
 * Standard Tetris cell dimensions
 */
object TetrisCellDimensions {
    val STANDARD_CELL = Vector3f(1.0f, 1.0f, 1.0f)
    val SMALL_CELL = Vector3f(0.5f, 0.5f, 0.5f)
    val LARGE_CELL = Vector3f(2.0f, 2.0f, 2.0f)
    /**
     * Only the height is halved.
     */
    val THIN_CELL = Vector3f(1.0f, 0.5f, 1.0f)
    val WIDE_CELL = Vector3f(2.0f, 1.0f, 1.0f)
}
