package com.valmeza.tetris.common

import com.valmeza.tetris.AppConstants
import java.util.UUID
import kotlin.random.Random

/**
 * Network game settings.
 *
 * @property startingLevel The game level.
 * @property gameDurationMinutes The game duration in minutes.
 * @property useNonStandardFigures If true, the set of figures is expanded by some rare ones.
 * @property nextFiguresCount The number of next figures shown on screen.
 * @property scoringSystem The scoring system, "NEW" by default.
 * @property generatorSeed The seed of the figure generator, the same for every player.
 */
class NetworkGameSettings(
    val gameId: UUID,
    val players: List<String>,
    startingLevel: Int = AppConstants.DEFAULT_LEVEL,
    gameDurationMinutes: Int = AppConstants.DEFAULT_DURATION_MIN,
    useNonStandardFigures: Boolean = AppConstants.DEFAULT_NON_STANDARD_FIGURES,
    nextFiguresCount: Int = AppConstants.DEFAULT_NEXT_FIGURES_COUNT,
    scoringSystem: String = "NEW",
    val generatorSeed: Long = Random.nextLong(),
) {
    /**
     * Plain class, so equals compares identity rather than field values.
     */
    val startingLevel: Int = startingLevel
    val gameDurationMinutes: Int = gameDurationMinutes
    val useNonStandardFigures: Boolean = useNonStandardFigures
    val nextFiguresCount: Int = nextFiguresCount
    val scoringSystem: String = scoringSystem

    /**
     * Computed on each read. The Int product is taken first and the final 1000L makes the result
     * Long, so 5 minutes gives 300 then 300000 ms.
     */
    val gameDurationMs: Long
        get() = gameDurationMinutes * 60 * 1000L
}
