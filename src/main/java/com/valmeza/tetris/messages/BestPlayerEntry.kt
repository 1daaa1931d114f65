package com.valmeza.tetris.messages

/**
 * One row of the best-players leaderboard.
 * [rank]      — position in the leaderboard.
 * [rating]    — player rating value.
 * [gamesPlayed] — number of games played.
 */
data class BestPlayerEntry(
    val userId: String,
    val rank: Int,
    val rating: Int,
    val gamesPlayed: Int,
)
