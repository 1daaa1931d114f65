/*
 * Holds a list of user id strings, with no check here for an empty list or duplicates.
 */
package com.valmeza.games.rating.dto.request

data class GetMultiplePlayersRequest(
    val userIds: List<String>
)
