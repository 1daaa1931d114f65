/*
 * Models a game lobby whose player list starts with the master, added in init if absent. addPlayer
 * skips duplicates and removePlayer drops one entry. canStart and isFull count distinct players
 * against minPlayers and maxPlayers, and toMap exports every field plus both flags.
 */
package com.valmeza.games.lobby

import java.util.UUID

data class GameLobby(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val minPlayers: Int,
    val maxPlayers: Int,
    val master: String,
    val players: MutableList<String> = mutableListOf(),
    val parameters: Map<String, String> = mutableMapOf()
) {
    init {
        if(!players.contains(master)){
            players += master
        }
    }
    fun canStart(): Boolean {
        val uniquePlayers = players.toSet() // Remove duplicates
        // Example: minPlayers 2, maxPlayers 4, players [m, a] gives 2 distinct, so true.
        return uniquePlayers.size >= minPlayers && uniquePlayers.size <= maxPlayers
    }

    fun isFull(): Boolean {
        val uniquePlayers = players.toSet() // Remove duplicates
        return uniquePlayers.size >= maxPlayers
    }

    fun addPlayer(playerId: String) {
        if (!players.contains(playerId)) {
            players += playerId
        }
    }

    fun removePlayer(playerId: String) {
        // Removes only the first match; nothing stops removing the master.
        players.remove(playerId)
    }

    fun toMap(): Map<String, Any> {
        return mapOf(
            "id" to id.toString(),
            "name" to name,
            "minPlayers" to minPlayers,
            "maxPlayers" to maxPlayers,
            "master" to master,
            "players" to players,
            "parameters" to parameters,
            "canStart" to canStart(),
            "isFull" to isFull()
        )
    }
}
