/*
 * Replay event recording a crack or break at cell x, y.
 */
package com.valmeza.tetris.replay

data class CrackEvent(
	override val timestampMs: Long,
	val x: Int,
	val y: Int,
	val crackType: CrackType
) : ReplayEvent()
