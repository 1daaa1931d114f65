package com.valmeza.tetris.ui.controls

/**
 * Centre and radius of an on-screen control button, in screen pixels.
 */
data class ButtonPosition(val x: Float, val y: Float, val radius: Float)
