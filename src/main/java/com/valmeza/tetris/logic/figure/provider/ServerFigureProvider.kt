package com.valmeza.tetris.logic.figure.provider

import com.valmeza.common.utils.RandomGenerator
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import java.util.Collections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Provider of the figures per session of game.
 * It is used on the server/game side
 */
class ServerFigureProvider constructor(
    figures: List<FigureThe>,
    seed: Long? = null
) {
    val log: Logger = LoggerFactory.getLogger(ServerFigureProvider::class.java)
    
    // Seeded generator for deterministic generation, if a seed is given
    private val randomGenerator: RandomGenerator? = if (seed != null) {
        RandomGenerator(seed)
    } else null

    val defProvider = if (randomGenerator != null) {
        log.info("ServerFigureProvider: using deterministic generation with seed")
        RandomFigureProvider(figures, DefGlassSizes.DEF_WIDTH, DefGlassSizes.DEF_HEIGHT, randomGenerator)
    } else {
        log.info("ServerFigureProvider: using standard random generation (no seed provided)")
        RandomFigureProvider(figures, DefGlassSizes.DEF_WIDTH, DefGlassSizes.DEF_HEIGHT)
    }

    // synchronized is important
    val genFigures = Collections.synchronizedList(mutableListOf<FigureState>())

    init {
        log.info("ServerProvider is initialized")
    }

    fun getFigures(from: Int, count: Int, callback: (List<FigureState>) -> Unit) {
        // 10005 wraps to 5; count is capped at 1000.
        val lFrom = if (from > 10000) {
            from % 10000
        } else from
        val lCount = if (count > 1000) {
            1000
        } else count
        // Figures are generated lazily and kept, so every reader sees the same figure at the same
        // index. E.g. with 3 stored, from 2 and count 4 generates 3 more.
        if (genFigures.size <= lFrom + lCount)
            defProvider.provideFigures(lFrom + lCount - genFigures.size) {
                genFigures.addAll(it)
            }

        // A copy, taken under the list's lock, so another reader's later append can't spoil it.
        callback(synchronized(genFigures) { genFigures.subList(lFrom, lFrom + lCount).toList() })
    }
}
