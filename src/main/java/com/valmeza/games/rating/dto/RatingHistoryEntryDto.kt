package com.valmeza.games.rating.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * Запись в истории рейтинга.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class RatingHistoryEntryDto(
    val matchId: String,
    val timestamp: Instant,
    val ratingBefore: Double,
    val ratingAfter: Double,
    val change: Double,
    val rank: Int,
    val opponentCount: Int? = null
)
