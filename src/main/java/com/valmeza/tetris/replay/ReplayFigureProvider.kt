package com.valmeza.tetris.replay

import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.provider.FigureProvider

/**
 * FigureProvider that replays figures from recorded replay data.
 * Implements deterministic figure replay by feeding the exact same figures
 * that were generated during the original game.
 */
class ReplayFigureProvider(private val replayData: ReplayData) : FigureProvider {

    /**
     * Sorted once at construction. sortedBy is stable, so spawns with equal timestamps keep their
     * recorded order.
     */
    private val figureEvents = replayData.events
        .filterIsInstance<FigureSpawnEvent>()
        .sortedBy { it.timestampMs }

    private var nextFigureIndex = 0

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        val figures = mutableListOf<FigureState>()

        // Once events run out, fewer than count figures are returned, possibly none; the callback
        // still fires exactly once.
        repeat(count) {
            if (nextFigureIndex < figureEvents.size) {
                val event = figureEvents[nextFigureIndex++]

                // Reconstruct FigureState from recorded data
                // For replay, we use the shapeIdx directly without randomization
                val state = FigureState(
                    type = event.figureType,
                    shapeIdx = event.shapeIdx,
                    position = Coo(event.x, event.y)
                )

                figures.add(state)
            }
        }

        callback(figures)
    }
}
