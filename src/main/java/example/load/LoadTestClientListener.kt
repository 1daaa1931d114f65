package example.load

import java.util.UUID

/**
 * Interface for handling load test client events.
 */
interface LoadTestClientListener {
    /**
     * Callbacks carry only lobby ids; LoadTestClient.isMaster gives mastership.
     */
    fun onLobbyCreated(lobby: UUID)
    fun onLobbiesList(lobbies: List<UUID>)
    fun onLobbyJoined(lobby: UUID)
    fun onGameStarted(lobby: UUID)
    fun onError(message: String)
}
