/*
 * Holds win and draw counts for a pair of users; totalGames is its own field, not computed from
 * the others.
 */
package com.valmeza.games.rating.dto.response

data class HeadToHeadResponse(
    val userId1: String,
    val userId2: String,
    val user1Wins: Int,
    val user2Wins: Int,
    val draws: Int,
    val totalGames: Int
)
