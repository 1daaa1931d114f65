/*
 * One player's match outcome: rank, score, and rating before, after and change.
 */
package com.valmeza.games.rating.dto.response

data class PlayerResultSummaryDto(
    val userId: String,
    val rank: Int,
    val score: Int,
    val ratingBefore: Double,
    val ratingAfter: Double,
    val ratingChange: Double
)
