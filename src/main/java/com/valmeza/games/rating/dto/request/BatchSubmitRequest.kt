/*
 * Holds several match submissions in one request, each shaped like a single game-result
 * submission.
 */
package com.valmeza.games.rating.dto.request

data class BatchSubmitRequest(
    val matches: List<SubmitGameResultRequest>
)
