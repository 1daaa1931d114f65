/*
 * Replay event capturing a new figure's type, starting shape index and x, y position.
 */
package com.valmeza.tetris.replay

import com.valmeza.tetris.logic.figure.FigureType

data class FigureSpawnEvent(
	override val timestampMs: Long,
	val figureType: FigureType,
	val shapeIdx: Int,
	val x: Int,
	val y: Int
) : ReplayEvent()
