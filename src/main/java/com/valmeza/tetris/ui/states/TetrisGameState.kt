/*
 * Concrete game state whose getSavedState returns the saved game passed at construction, or null
 * when none was given.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.saved.SavedGameState

class TetrisGameState(
    settings: TetrisGameSettings,
    private val restored: SavedGameState? = null
) : TetrisGameStateBase(settings) {

    override fun getSavedState(): SavedGameState? = restored

}
