/*
 * Replay event logging a named input action being pressed or released.
 */
package com.valmeza.tetris.replay

data class InputEvent(
	override val timestampMs: Long,
	val action: String,
	val pressed: Boolean
) : ReplayEvent()
