package com.valmeza.games.rating.client

/**
 * Exception thrown when API requests fail
 * @property statusCode HTTP status code (if available)
 */
class RatingException(
    message: String,
    val statusCode: Int? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)
