/*
 * Replay event holding only the rotated figure's new shape index, without position.
 */
package com.valmeza.tetris.replay

data class FigureRotateEvent(
	override val timestampMs: Long,
	val newShapeIdx: Int
) : ReplayEvent()
