/*
 * Callbacks that LobbyClientImpl calls after updating its lobby cache, plus onError for server
 * errors and failed sends.
 */
package com.valmeza.games.lobby

interface LobbyClientListener {
    fun onLobbyCreated(lobby: GameLobby)
    fun onLobbyJoined(lobby: GameLobby)
    fun onLobbyLeft(lobby: GameLobby)
    fun onGameStarted(lobby: GameLobby)
    fun onLobbiesList(lobbies: List<GameLobby>)
    fun onError(message: String)
    fun onLobbyRemoved(lobby: GameLobby)
}
