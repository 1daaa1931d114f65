/*
 * Holds one player's leaderboard entry for a game, plus the neighbouring entries listed above and
 * below it.
 */
package com.valmeza.games.rating.dto.response

import com.valmeza.games.rating.dto.LeaderboardEntryDto

data class PlayersNearRatingResponse(
    val gameId: String,
    val centerPlayer: LeaderboardEntryDto,
    val playersAbove: List<LeaderboardEntryDto>,
    val playersBelow: List<LeaderboardEntryDto>
)
