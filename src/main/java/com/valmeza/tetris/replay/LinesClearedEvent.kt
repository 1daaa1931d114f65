/*
 * Replay event listing the line numbers cleared together at one timestamp.
 */
package com.valmeza.tetris.replay

data class LinesClearedEvent(
	override val timestampMs: Long,
	val lines: List<Int>
) : ReplayEvent()
