package com.valmeza.games.rating.dto

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Результат игрока в рейтинговом матче.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class PlayerResultDto(
    val userId: String,
    val rank: Int,
    val score: Int? = null,
    val ratingBefore: Double? = null,
    val ratingAfter: Double? = null,
    val ratingChange: Double? = null,
    val muBefore: Double? = null,
    val muAfter: Double? = null,
    val sigmaBefore: Double? = null,
    val sigmaAfter: Double? = null
)
