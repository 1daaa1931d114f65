package com.valmeza.games.rating.dto.response

import com.valmeza.games.rating.dto.LeaderboardEntryDto

// Leaderboard response
data class LeaderboardResponse(
    val gameId: String,
    val players: List<LeaderboardEntryDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
