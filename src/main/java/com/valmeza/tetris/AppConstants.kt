package com.valmeza.tetris

import com.valmeza.games.lobby.GameLobby
import com.valmeza.tetris.common.TetrisGameSettings

/**
 * Game defaults, shared by the new-game screen, the glass and the network lobby.
 */
object AppConstants {
    const val DEFAULT_LEVEL = 0
    const val DEFAULT_DURATION_MIN = 5
    const val DEFAULT_NON_STANDARD_FIGURES = false
    const val DEFAULT_NEXT_FIGURES_COUNT = 3

    /**
     * The glass asks its provider for more figures when fewer than this are queued; the next-figures
     * panel shows up to 5.
     */
    const val DEFAULT_MIN_FIGURES_IN_QUEUE = 6
    const val DEFAULT_FIGURES_TO_PROVIDE = 10

    /**
     * Reads the parameters TetrisClient.createLobby writes. The seed comes from the lobby id, so every
     * player of the match gets the same figures.
     */
    fun extractGameSettings(lobby: GameLobby): TetrisGameSettings {
        val p = lobby.parameters
        return TetrisGameSettings(
            startingLevel = p["startingLevel"]?.toIntOrNull() ?: DEFAULT_LEVEL,
            gameDurationMinutes = p["gameDurationMinutes"]?.toIntOrNull() ?: DEFAULT_DURATION_MIN,
            useNonStandardFigures = p["useNonStandardFigures"]?.toBoolean() ?: DEFAULT_NON_STANDARD_FIGURES,
            nextFiguresCount = p["nextFiguresCount"]?.toIntOrNull() ?: DEFAULT_NEXT_FIGURES_COUNT,
            generatorSeed = lobby.id.mostSignificantBits xor lobby.id.leastSignificantBits,
        )
    }
}
