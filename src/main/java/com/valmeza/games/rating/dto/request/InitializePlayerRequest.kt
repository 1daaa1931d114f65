/*
 * Pairs a user id with a starting rating, which falls back to 1500.0 when omitted.
 */
package com.valmeza.games.rating.dto.request

data class InitializePlayerRequest(
    val userId: String,
    val initialRating: Double = 1500.0
)
