/*
 * Replay event holding only a figure's new x and y after a move.
 */
package com.valmeza.tetris.replay

data class FigureMoveEvent(
	override val timestampMs: Long,
	val newX: Int,
	val newY: Int
) : ReplayEvent()
