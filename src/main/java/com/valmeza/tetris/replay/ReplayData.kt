/*
 * Bundles the recorded events with the total duration, optional game settings and final score and
 * statistics, stamped with a format version.
 */
package com.valmeza.tetris.replay

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.saved.GameStatistics

data class ReplayData(
	val version: Int = CURRENT_VERSION,
	val events: List<ReplayEvent>,
	val totalDurationMs: Long,
	val gameSettings: TetrisGameSettings? = null,
	val finalScore: Long = 0,
	val finalStatistics: GameStatistics? = null
) {
	companion object {
		/**
		 * Default for version, so a newly built ReplayData carries version 2.
		 */
		const val CURRENT_VERSION = 2
		const val MIN_PLAYABLE_VERSION = 1
	}
}
