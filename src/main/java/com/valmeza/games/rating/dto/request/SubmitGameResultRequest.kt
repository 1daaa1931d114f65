/*
 * Describes one match by its id, an Instant timestamp and a list of per-player results.
 */
package com.valmeza.games.rating.dto.request

import com.valmeza.games.rating.dto.PlayerResultDto
import java.time.Instant

data class SubmitGameResultRequest(
    val matchId: String,
    val timestamp: Instant,
    val results: List<PlayerResultDto>
)
