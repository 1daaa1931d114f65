/*
 * Carries one recorded match with its time and a result summary per player.
 */
package com.valmeza.games.rating.dto.response

import java.time.Instant

data class MatchHistoryEntryDto(
    val matchId: String,
    val timestamp: Instant,
    val playerResults: List<PlayerResultSummaryDto>
)
