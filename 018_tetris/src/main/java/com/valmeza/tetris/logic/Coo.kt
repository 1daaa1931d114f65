package com.valmeza.tetris.logic

/**
 * Integer grid coordinate; plus and times return new instances.
 */
class Coo(val x: Int, val y: Int) {
    operator fun plus(offset: Coo) : Coo {
        return Coo(x+offset.x, y+offset.y)
    }

    operator fun times(n: Int) : Coo {
        return Coo(x*n, y*n)
    }
}
