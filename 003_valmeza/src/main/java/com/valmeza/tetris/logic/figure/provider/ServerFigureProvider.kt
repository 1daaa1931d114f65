package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import java.util.Collections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ServerFigureProvider(
    figures: List<FigureThe>,
) {
    val log: Logger = LoggerFactory.getLogger(ServerFigureProvider::class.java)

    val defProvider = RandomFigureProvider(figures, 11, 20)
    val genFigures = Collections.synchronizedList(mutableListOf<FigureState>())

    init {
        log.info("ServerProvider is initialized")
    }

    fun getFigures(from: Int, count: Int, callback: (List<FigureState>) -> Unit) {
        // Offsets above 10000 wrap, e.g. 12345 becomes 2345. Count is capped at 1000.
        val lFrom = if (from > 10000) from % 10000 else from
        val lCount = if (count > 1000) 1000 else count
        // Generates the shortfall, e.g. size 5, from 3, count 4 adds 2. It relies on the callback
        // running before subList.
        if (genFigures.size <= lFrom + lCount) {
            defProvider.provideFigures(lFrom + lCount - genFigures.size) { figures ->
                genFigures.addAll(figures)
            }
        }
        callback(genFigures.subList(lFrom, lFrom + lCount))
    }
}
