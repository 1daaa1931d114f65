/*
 * Reports whether a submitted match was processed and lists each affected user's rating before and
 * after it.
 */
package com.valmeza.games.rating.dto.response

data class SubmitResultResponse(
    val matchId: String,
    val processed: Boolean,
    val updatedRatings: List<RatingUpdate>
) {
    data class RatingUpdate(
        val userId: String,
        val oldRating: Double,
        val newRating: Double,
        val change: Double
    )
}
