/*
 * Replay state that names TetrisHighScoreState as its next state.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.replay.ReplayData
import com.jme3.app.state.BaseAppState

class TetrisHighScoreReplayState(replayData: ReplayData) : TetrisReplayState(replayData) {
    override fun nextState(): BaseAppState {
        return TetrisHighScoreState()
    }

    /**
     * Builds this subclass again, not the base class, so a restarted replay still leads to the
     * high score state.
     */
    override fun cloneForRestart(): TetrisReplayState {
        return TetrisHighScoreReplayState(replayData)
    }
}
