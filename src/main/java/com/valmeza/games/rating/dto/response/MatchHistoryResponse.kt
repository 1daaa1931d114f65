package com.valmeza.games.rating.dto.response

// Match history response
data class MatchHistoryResponse(
    val matches: List<MatchHistoryEntryDto>,
    val total: Int,
    val offset: Int,
    val limit: Int
)
