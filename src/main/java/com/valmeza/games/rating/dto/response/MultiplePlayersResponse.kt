package com.valmeza.games.rating.dto.response

import com.valmeza.games.rating.dto.PlayerRatingDto

// Multiple players response
data class MultiplePlayersResponse(
    val ratings: List<PlayerRatingDto>
)
