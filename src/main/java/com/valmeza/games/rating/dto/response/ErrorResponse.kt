/*
 * Carries an error message with an optional numeric code and an optional details map, both null by
 * default.
 */
package com.valmeza.games.rating.dto.response

data class ErrorResponse(
    val error: String,
    val code: Int? = null,
    val details: Map<String, Any>? = null
)
