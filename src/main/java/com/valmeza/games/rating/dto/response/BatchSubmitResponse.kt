/*
 * Summarizes a batch with processed and failed counts, plus one BatchResult per match id.
 */
package com.valmeza.games.rating.dto.response

data class BatchSubmitResponse(
    val processed: Int,
    val failed: Int,
    val results: List<BatchResult>
) {
    /**
     * The error field stays null unless a message is supplied.
     */
    data class BatchResult(
        val matchId: String,
        val processed: Boolean,
        val error: String? = null
    )
}
