/*
 * Holds a match's outcome and its per-player results for JSON transfer.
 */
package com.valmeza.games.rating.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * Null processed or metadata values are left out of serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class MatchResultDto(
    val matchId: String,
    val gameId: String,
    val timestamp: Instant,
    val results: List<PlayerResultDto>,
    val processed: Boolean? = null,
    val metadata: Map<String, Any>? = null
)
