package com.valmeza.tetris.messages

import java.util.UUID

/**
 * Sentinel game ID used for out-of-game requests and responses (leaderboards, server stats).
 * These messages are not associated with any active game.
 */
internal val SENTINEL_GAME_ID = UUID(0L, 0L)
