/*
 * Holds at most one replay in memory for the whole process; each save replaces the previous one,
 * and clear empties it.
 */
package com.valmeza.tetris.replay

object TemporaryReplayStore {
    private var currentReplay: ReplayData? = null

    fun saveTemporary(replay: ReplayData) {
        this.currentReplay = replay
    }

    fun getTemporary(): ReplayData? = currentReplay

    fun clearTemporary() {
        currentReplay = null
    }

    fun hasTemporary(): Boolean = currentReplay != null
}
