/*
 * Groups nullable positions for the rotate, left, right, down and drop buttons.
 */
package com.valmeza.tetris.ui.controls

data class ControlLayout(
    val rotateButton: ButtonPosition?,
    val leftButton: ButtonPosition?,
    val rightButton: ButtonPosition?,
    val downButton: ButtonPosition?,
    val dropButton: ButtonPosition?
)
