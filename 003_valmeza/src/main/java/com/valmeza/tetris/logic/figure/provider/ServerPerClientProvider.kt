package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

class ServerPerClientProvider(
    val serverFigureProvider: ServerFigureProvider
) : FigureProvider {
    var offset = 0

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        serverFigureProvider.getFigures(offset, count) { figures ->
            offset += figures.size
            callback(figures)
        }
    }
}
