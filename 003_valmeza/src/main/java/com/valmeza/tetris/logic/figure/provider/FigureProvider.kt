package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

interface FigureProvider {
    fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit)
    /**
     * This returns the figures only if the callback runs before provideFigures returns. Otherwise
     * the list is empty.
     */
    open fun provideFigures(count: Int): List<FigureState> {
        var result = listOf<FigureState>()
        provideFigures(count) { figures ->
            result = figures
        }
        return result
    }
}
