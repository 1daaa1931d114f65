/*
 * Holds a player's rating for one game, with a separate original rating, play counts and
 * timestamps, for JSON transfer.
 */
package com.valmeza.games.rating.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * Null win, loss and timestamp fields are left out of JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class PlayerRatingDto(
    val userGameId: String,
    val userId: String,
    val gameId: String,
    val rating: Double,
    val originalRating: Double,
    val gamesPlayed: Int = 0,
    val wins: Int? = null,
    val losses: Int? = null,
    val lastUpdated: Instant? = null,
    val createdAt: Instant? = null,
    val ratingPersistent: Boolean = false
)
