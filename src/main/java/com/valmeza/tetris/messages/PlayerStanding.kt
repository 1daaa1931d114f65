/*
 * One player's score, position and rating; stillInGame is the only mutable field.
 */
package com.valmeza.tetris.messages

data class PlayerStanding(
    val playerId: String,
    val playerName: String,
    val score: Int,
    val position: Int,
    var stillInGame: Boolean,
    val rating: Int = 0,
    val ratingChange: Int = 0,
    val glassHeight: Int = 0,
)
