package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

class ServerPerClientProvider(
    val serverFigureProvider: ServerFigureProvider
) : FigureProvider {

    /**
     * Each client's position in the shared sequence, advanced by what was delivered.
     */
    var offset = 0

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        serverFigureProvider.getFigures(offset, count){
            offset+=it.size
            callback.invoke(it)
        }
    }
}
