/*
 * Builds figures at random from the given prototypes and calls the callback before returning, so
 * the returning FigureProvider overload gets the full list.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.common.utils.RandomGenerator
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Provide randomly generated figures
 */
class RandomFigureProvider(
    private val figures: List<FigureThe>,
    private val width: Int,
    private val height: Int,
    private val randomGenerator: RandomGenerator = RandomGenerator()
): FigureProvider {
    val log: Logger = LoggerFactory.getLogger(RandomFigureProvider::class.java)

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        val genFigures = buildList {
            // A zero or negative count makes repeat do nothing, so the callback gets an empty
            // list.
            repeat(count) {
                add(newFigureState())
            }
        }
        callback.invoke(genFigures)
    }

    private fun newFigureState(): FigureState {
        //calc new next figure
        val figureIndex = randomGenerator.nextInt(figures.size)
        val newFigure = figures[figureIndex] // here get figure prototype
        log.debug("new figure: {}, shape count: {}", newFigure.type, newFigure.shapes.size)
        // calc the new figure location in the field
        val newPos = Coo(width / 2 - 1, height)
        // Picks one of the prototype's shapes at random instead of always the first.
        val newShapeIdx = randomGenerator.nextInt(newFigure.shapes.size)
        return FigureState(newFigure.type, newShapeIdx, newPos)
    }
}
