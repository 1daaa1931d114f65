/*
 * Gives one client consecutive windows of the shared server sequence, advancing offset by each
 * batch's size so later calls continue where earlier ones ended.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState

class ServerPerClientProvider(
    val serverFigureProvider: ServerFigureProvider
) : FigureProvider {
    var offset: Int = 0

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        serverFigureProvider.getFigures(offset, count) {
            offset += it.size
            callback(it)
        }
    }
}
