/*
 * Replay event recording where a figure came to rest, with its type and shape index.
 */
package com.valmeza.tetris.replay

import com.valmeza.tetris.logic.figure.FigureType

data class FigureLandEvent(
	override val timestampMs: Long,
	val x: Int,
	val y: Int,
	val figureType: FigureType,
	val shapeIdx: Int
) : ReplayEvent()
