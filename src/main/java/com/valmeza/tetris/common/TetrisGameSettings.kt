package com.valmeza.tetris.common

import com.valmeza.tetris.AppConstants
import kotlin.random.Random

/**
 * Tetris game settings.
 *
 * @property startingLevel The game level.
 * @property gameDurationMinutes The game duration in minutes.
 * @property useNonStandardFigures If true, the set of figures is expanded by some rare ones.
 * @property nextFiguresCount The number of next figures shown on screen.
 * @property scoringSystem The scoring system, "NEW" by default.
 * @property replayEnabled If true, the game is recorded for replay.
 * @property generatorSeed The seed of the figure generator; a replay needs the same one.
 */
data class TetrisGameSettings(
    val startingLevel: Int = AppConstants.DEFAULT_LEVEL,
    val gameDurationMinutes: Int = AppConstants.DEFAULT_DURATION_MIN,
    val useNonStandardFigures: Boolean = AppConstants.DEFAULT_NON_STANDARD_FIGURES,
    val nextFiguresCount: Int = AppConstants.DEFAULT_NEXT_FIGURES_COUNT,
    val scoringSystem: String = "NEW",
    val replayEnabled: Boolean = true,
    val generatorSeed: Long = Random.nextLong(),
) {
    /**
     * Not a constructor property, so equals, copy and toString ignore it; 2 minutes gives 120000
     * ms.
     */
    val gameDurationMs: Long
        get() = gameDurationMinutes * 60 * 1000L
}
