package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

interface FigureProvider {

    fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit)

    /**
     * Returns the callback's list only if the callback runs before provideFigures returns;
     * otherwise it returns the empty list.
     */
    fun provideFigures(count: Int): List<FigureState>{
        var result:List<FigureState> = listOf()
        provideFigures(count) {
            result = it
        }
        return result
    }
}
