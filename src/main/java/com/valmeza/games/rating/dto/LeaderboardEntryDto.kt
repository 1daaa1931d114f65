/*
 * Carries one leaderboard row (a user's rank, rating and games played) for JSON transfer.
 */
package com.valmeza.games.rating.dto

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class LeaderboardEntryDto(
    val rank: Int,
    val userId: String,
    val rating: Double,
    val gamesPlayed: Int
)
