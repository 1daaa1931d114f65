/*
 * Replays a match picked from network match history and then returns to the history screen for
 * that same match. Both overrides pass the client and match entry on, so a restarted replay still
 * returns there.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.games.rating.dto.response.MatchHistoryEntryDto
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.replay.ReplayData
import com.jme3.app.state.BaseAppState

class TetrisNetworkHistoryReplayState(
    replayData: ReplayData,
    suspect: Boolean,
    private val tetrisClient: TetrisClient,
    private val match: MatchHistoryEntryDto,
) : TetrisReplayState(replayData, suspect) {

    override fun nextState(): BaseAppState {
        return TetrisNetworkHistoryState(tetrisClient, match)
    }

    /**
     * Builds a fresh copy with the same replay data, suspect flag, client and match.
     */
    override fun cloneForRestart(): TetrisReplayState {
        return TetrisNetworkHistoryReplayState(replayData, suspect, tetrisClient, match)
    }
}
