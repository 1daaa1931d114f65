package example.tgame

import com.valmeza.games.lobby.GameLobby

/**
 * Listener interface for TGame lobby client events
 */
interface TGameLobbyClientListener {
    /**
     * Called when a lobby is created
     */
    fun onLobbyCreated(lobby: GameLobby)
    
    /**
     * Called when a lobby is joined
     */
    fun onLobbyJoined(lobby: GameLobby)
    
    /**
     * Called when a lobby is left
     */
    fun onLobbyLeft(lobby: GameLobby)
    
    /**
     * Called when a game is started
     */
    fun onGameStarted(lobby: GameLobby)
    
    /**
     * Called when lobbies list is received
     */
    fun onLobbiesList(lobbies: List<GameLobby>)
    
    /**
     * Called when an error occurs
     */
    fun onError(message: String)
}
