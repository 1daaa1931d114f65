/*
 * Wraps a lobby client for one player. start fetches auth data for the app and opens a secure NATS
 * connection with the returned JWT and nkey seed. Only if that succeeds does it build a
 * LobbyClientImpl around the connection, so start must have returned true before any lobby
 * operation is called. Lobby events come back through an anonymous listener that logs each one
 * with the client id and forwards it to the TGameLobbyClientListener given to start. stop tears
 * down the lobby client, if one was built, and then the NATS connection.
 */
package example.tgame

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyClientListener
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * TGame lobby client example using NATS and LobbyClientImpl
 */
class TGameLobbyClient(
    private val clientId: String,
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame"
) {
    private val log = LoggerFactory.getLogger(TGameLobbyClient::class.java)
    
    /**
     * Replaced with a new instance at each start, so stop disconnects the instance the latest
     * start connected, or an unconnected one if start never ran.
     */
    private var natsClient: NatsClient = NatsClient()
    /**
     * Set only after a successful NATS connect; until then every delegate method below throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lobbyClient: LobbyClient
    
    private lateinit var listener: TGameLobbyClientListener

    /**
     * Start the TGame lobby client
     */
    fun start(listener: TGameLobbyClientListener): Boolean {
        log.info("Starting TGame Lobby Client: $clientId")

        log.info("=====================================================================")
        log.info("====    CLIENT: $clientId   ====")
        log.info("=====================================================================")

        // Must be assigned before the lobby listener is built and handed to the lobby client,
        // since each forwarding callback reads this field.
        this.listener = listener

        // Get authentication data
        val store = TestLocalStore()
        
        val clientClient = AuthRegularClient(store, authServer)
        // The returned auth data supplies the JWT and nkey seed for the NATS connection and the
        // login used for queue names.
        val clientUser = clientClient.getAuthData(authApp)
        
        log.info("Client user: $clientUser")
        
        // Connect to NATS server
        natsClient = NatsClient()
        val url = "nats://$natsServer"
        
        log.info("Connecting to NATS server: $url")
        
        if (natsClient.connectSecure(url, clientUser.jwt, clientUser.nkeySeed)) {
            log.info("Connected to NATS server")
            
            // Queue names come from the app name and this user's login; the server passes the
            // fixed name "server" in place of a login.
            val qnamer = QNamer(authApp, clientUser.login)
            val lobbyListener = createLobbyListener()
            
            // Built only on the connected branch; on failure start returns false and lobbyClient
            // stays uninitialized.
            lobbyClient = LobbyClientImpl(natsClient, qnamer, lobbyListener, "en", 30L, clientUser.login)
            
            log.info("[$clientId] Lobby client started")
            return true
        } else {
            log.error("[$clientId] Failed to connect to NATS server")
            return false
        }
    }

    /**
     * Stop the TGame lobby client
     */
    fun stop() {
        log.info("Stopping TGame Lobby Client: $clientId")
        // This guard lets stop run after a failed or never-called start without touching an
        // uninitialized lobbyClient.
        if (::lobbyClient.isInitialized) {
            lobbyClient.stop()
        }
        natsClient.disconnect()
        log.info("TGame Lobby Client stopped: $clientId")
    }

    /**
     * Create a lobby
     */
    fun createLobby(parameters: Map<String, String> = emptyMap()) {
        lobbyClient.createLobby(parameters)
    }

    /**
     * Join a lobby
     */
    fun joinLobby(lobbyId: UUID) {
        lobbyClient.joinLobby(lobbyId)
    }

    /**
     * Leave a lobby
     */
    fun leaveLobby(lobbyId: UUID) {
        lobbyClient.leaveLobby(lobbyId)
    }

    /**
     * Start a game
     */
    fun startGame(lobbyId: UUID) {
        lobbyClient.startGame(lobbyId)
    }

    /**
     * Get lobbies list
     */
    fun getLobbies(filter: Map<String, String> = emptyMap()) {
        // Returns nothing itself; lobby lists reach the caller through the forwarded onLobbiesList
        // callback.
        lobbyClient.getLobbies(filter)
    }

    /**
     * Get current lobbies
     */
    fun getCurrentLobbies(): List<GameLobby> {
        return lobbyClient.getCurrentLobbies()
    }

    /**
     * Get lobby by id
     */
    fun getLobby(lobbyId: UUID): GameLobby? {
        return lobbyClient.getLobby(lobbyId)
    }

    /**
     * Create lobby listener
     */
    private fun createLobbyListener(): LobbyClientListener {
        return object : LobbyClientListener {
            override fun onLobbyCreated(lobby: GameLobby) {
                log.info("[$clientId] Lobby created: $lobby ")
                listener.onLobbyCreated(lobby)
            }

            override fun onLobbyJoined(lobby: GameLobby) {
                log.info("[$clientId] Lobby joined: $lobby")
                listener.onLobbyJoined(lobby)
            }

            override fun onLobbyLeft(lobby: GameLobby) {
                log.info("[$clientId] Lobby left: $lobby")
                listener.onLobbyLeft(lobby)
            }

            override fun onGameStarted(lobby: GameLobby) {
                log.info("[$clientId] Game started: $lobby")
                listener.onGameStarted(lobby)
            }

            override fun onLobbiesList(lobbies: List<GameLobby>) {
                log.info("[$clientId] Lobbies list: $lobbies")
                listener.onLobbiesList(lobbies)
            }

            override fun onError(message: String) {
                log.error("[$clientId] Error: $message")
                listener.onError(message)
            }

            /**
             * Removal is only logged; TGameLobbyClientListener declares no matching callback, so
             * this event is not forwarded.
             */
            override fun onLobbyRemoved(lobby: GameLobby) {
                log.info("[$clientId] Lobby removed: $lobby")
            }
        }
    }
}
