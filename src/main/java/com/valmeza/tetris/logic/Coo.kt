/*
 * Value pair of integer x and y with component-wise addition and scaling.
 */
package com.valmeza.tetris.logic

data class Coo(val x: Int, val y: Int) {
    operator fun plus(offset: Coo): Coo = Coo(x + offset.x, y + offset.y)
    operator fun times(n: Int): Coo = Coo(x * n, y * n)
}
