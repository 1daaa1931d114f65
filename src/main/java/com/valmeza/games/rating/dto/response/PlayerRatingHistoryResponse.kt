package com.valmeza.games.rating.dto.response

import com.valmeza.games.rating.dto.RatingHistoryEntryDto

// Player rating history response
data class PlayerRatingHistoryResponse(
    val userId: String,
    val gameId: String,
    val currentRating: Double,
    val history: List<RatingHistoryEntryDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
