/*
 * Float counterpart of Coo, with component-wise addition and scaling by a float factor.
 */
package com.valmeza.tetris.logic

data class CooFloat(val x: Float, val y: Float) {
    operator fun plus(offset: CooFloat): CooFloat = CooFloat(x + offset.x, y + offset.y)
    operator fun times(n: Float): CooFloat = CooFloat(x * n, y * n)
}
