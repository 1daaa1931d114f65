package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections

/**
 * Keeps one growing random sequence, so every reader sees the same figure order.
 */
class ServerFigureProvider(
    figures: List<FigureThe>
) {

    val log: Logger = LoggerFactory.getLogger(ServerFigureProvider::class.java)

    val defProvider = RandomFigureProvider(
        figures,10+1,20
    )

    val genFigures = Collections.synchronizedList(mutableListOf<FigureState>())

    init {
        log.info("ServerProvider is initialized")
    }

    fun getFigures(from: Int, count: Int, callback: (List<FigureState>)->Unit){
        // Offsets past 10000 wrap around: 12345 reads from 2345.
        val lFrom = if(from>10_000) from%10_000 else from
        val lCount = if(count>1_000) 1_000 else count
        // Fills the list up to from+count. With size 5, from 3 and count 4, it adds 2 figures.
        if(genFigures.size<=lFrom+lCount){
            defProvider.provideFigures(lFrom+lCount-genFigures.size) {
                genFigures.addAll(it)
            }
        }
        callback.invoke(genFigures.subList(lFrom, lFrom+lCount))
    }

}
