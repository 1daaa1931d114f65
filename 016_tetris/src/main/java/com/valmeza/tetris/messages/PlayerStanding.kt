package com.valmeza.tetris.messages

/**
 * stillInGame is the only var here, and data-class equals and hashCode include it. Changing it
 * alters the hash of a standing already stored in a HashSet or used as a HashMap key.
 */
data class PlayerStanding(
        val playerId: String,
        val playerName: String,
        val score: Int,
        val position: Int,
        var stillInGame: Boolean
)
