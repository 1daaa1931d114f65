package com.valmeza.tetris.ui.states

/**
 * Touch callbacks; pointerId pairs a release with the click of the same finger.
 */
interface OnClick {
    fun onClick(pointerId: Int, x: Float, y: Float)
    fun onRelease(pointerId: Int, x: Float, y: Float)
}
