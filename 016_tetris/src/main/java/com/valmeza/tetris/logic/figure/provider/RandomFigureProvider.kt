package com.valmeza.tetris.logic.figure.provider

import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RandomFigureProvider(
    private val figures: List<FigureThe>,
    private val width: Int,
    private val height: Int
) : FigureProvider {

    val log: Logger = LoggerFactory.getLogger(RandomFigureProvider::class.java)

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        val generatedFigures = buildList(count) {
                repeat(count) {
                add(newFigureState())
            }
        }
        callback.invoke(generatedFigures)
    }

    private fun newFigureState(): FigureState {
        // Throws if figures is empty.
        val newFigure = figures.random()
        log.debug("new figure: {}, shape count: {}", newFigure.type, newFigure.shapes.size)
        // Spawns at row height, centred: width 11 gives x = 4.
        val newPos = Coo(width / 2 - 1, height)
        // A random rotation; throws if the figure has no shapes.
        val newShapeIdx = (0 until newFigure.shapes.size).random()
        return FigureState(newFigure.type, newShapeIdx, newPos)
    }

}
