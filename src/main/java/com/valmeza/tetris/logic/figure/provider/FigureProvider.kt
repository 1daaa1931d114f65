/*
 * Supplies figure states through a callback; the returning overload yields an empty list unless
 * the callback runs before provideFigures returns.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

interface FigureProvider {
    fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit)

    fun provideFigures(count: Int): List<FigureState> {
        var res = emptyList<FigureState>()
        provideFigures(count) { res = it }
        return res
    }
}
