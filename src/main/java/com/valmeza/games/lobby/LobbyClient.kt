/*
 * Declares client lobby operations; createLobby, joinLobby, leaveLobby, startGame and getLobbies
 * return nothing, while lobby data is read through getCurrentLobbies, getLobby and
 * getCurrentLobby.
 */
package com.valmeza.games.lobby

import java.util.UUID

interface LobbyClient {
    fun createLobby(parameters: Map<String, String> = emptyMap())
    fun joinLobby(lobbyId: UUID)
    fun leaveLobby(lobbyId: UUID)
    fun startGame(lobbyId: UUID)
    fun getLobbies(filter: Map<String, String> = emptyMap())
    fun getCurrentLobbies(): List<GameLobby>
    fun getLobby(lobbyId: UUID): GameLobby?
    fun getCurrentLobby(): GameLobby?
    fun stop()
}
