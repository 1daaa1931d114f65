/*
 * Drives one simulated player against the lobby service. start gets auth data, connects to NATS
 * with the returned jwt and nkey seed, and builds a lobby client whose events go to an inner
 * listener. That listener records each lobby's master in lobbyMasters and forwards lobby ids to
 * the LoadTestClientListener given to start, so isMaster answers from the latest event seen. The
 * lobby operations use lobbyClient, which start sets only after a successful connect, so start
 * must succeed before they are called. stop stops the lobby client if one was built, then
 * disconnects NATS.
 */
package example.load

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.auth2.dto.dto.UserTokenDto
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.LocalStore
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyClientListener
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Load test client implementation.
 */
class LoadTestClient(
    private val clientId: String,
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame"
) {
    private val log = LoggerFactory.getLogger(LoadTestClient::class.java)

    /**
     * Created here so that stop can call disconnect even when start never ran; start replaces it
     * with a new instance.
     */
    private var natsClient = NatsClient()
    private lateinit var lobbyClient: LobbyClient
    private lateinit var listener: LoadTestClientListener

    /**
     * Maps lobby id to master login; lobby event callbacks write it and isMaster reads it.
     */
    private val lobbyMasters = ConcurrentHashMap<UUID, String>()
    private var login = ""

    fun start(listener: LoadTestClientListener): Boolean {
        log.info("Starting Load Test Client: $clientId")
        // Assigned before the lobby client is built, because the inner listener forwards events to
        // this field.
        this.listener = listener

        // Create auth client
        val store: LocalStore = TestLocalStore()
        val clientClient = AuthRegularClient(store, authServer)
        // Supplies the login, jwt and nkey seed that the connection and the lobby client below
        // depend on.
        val clientUser: UserTokenDto = clientClient.getAuthData(authApp)
        log.debug("Client user: $clientUser")

        // Create NATS client
        natsClient = NatsClient()
        val url = "nats://$natsServer"
        log.debug("Connecting to NATS server: $url")

        // If this returns false, lobbyClient stays uninitialised, and createLobby, joinLobby,
        // startGame and getLobbies will then throw UninitializedPropertyAccessException.
        if (natsClient.connectSecure(url, clientUser.jwt, clientUser.nkeySeed)) {
            log.debug("Connected to NATS server")
            val qnamer = QNamer(authApp, clientUser.login)

            // Create listener
            val lobbyListener = createLobbyListener()

            // isMaster compares a lobby's master with login, the id the lobby server knows this
            // player by, passed here as currentPlayerId.
            login = clientUser.login
            lobbyClient = LobbyClientImpl(
                natsClient = natsClient,
                qnamer = qnamer,
                listener = lobbyListener,
                language = "en",
                pingIntervalSeconds = 30,
                currentPlayerId = login
            )
            log.debug("[$clientId] Lobby client started")
            return true
        }

        log.error("[$clientId] Failed to connect to NATS server")
        return false
    }

    /**
     * Stop the load test client and clean up resources.
     */
    fun stop() {
        log.debug("Stopping Load Test Client: $clientId")
        // This check is needed because start may have failed before assigning lobbyClient.
        if (::lobbyClient.isInitialized) {
            lobbyClient.stop()
        }
        natsClient.disconnect()
        log.debug("Load Test Client stopped: $clientId")
    }

    /**
     * Create a new lobby.
     */
    fun createLobby(parameters: Map<String, String> = emptyMap()) {
        lobbyClient.createLobby(parameters)
    }

    /**
     * Join an existing lobby.
     */
    fun joinLobby(lobbyId: UUID) {
        lobbyClient.joinLobby(lobbyId)
    }

    /**
     * Start the game in a lobby.
     */
    fun startGame(lobbyId: UUID) {
        lobbyClient.startGame(lobbyId)
    }

    /**
     * Get list of lobbies.
     */
    fun getLobbies(filter: Map<String, String> = emptyMap()) {
        lobbyClient.getLobbies(filter)
    }

    fun isMaster(lobbyId: UUID): Boolean {
        // A lobby with no recorded entry gives null, so the result is false until some event
        // reports that lobby.
        return lobbyMasters[lobbyId] == login
    }

    /**
     * Create lobby listener that forwards events to the load test listener.
     */
    private fun createLobbyListener(): LobbyClientListener {
        return object : LobbyClientListener {
            override fun onLobbyCreated(lobby: GameLobby) {
                log.debug("[$clientId] Lobby created: $lobby")
                lobbyMasters[lobby.id] = lobby.master
                listener.onLobbyCreated(lobby.id)
            }

            override fun onLobbyJoined(lobby: GameLobby) {
                log.debug("[$clientId] Lobby joined: $lobby")
                lobbyMasters[lobby.id] = lobby.master
                listener.onLobbyJoined(lobby.id)
            }

            override fun onLobbyLeft(lobby: GameLobby) {
                log.debug("[$clientId] Lobby left: $lobby")
                // The master is refreshed while players remain. A lobby left with no players is
                // forgotten. Neither case is forwarded to the load test listener.
                if (lobby.players.isNotEmpty()) {
                    lobbyMasters[lobby.id] = lobby.master
                } else {
                    lobbyMasters.remove(lobby.id)
                }
            }

            override fun onGameStarted(lobby: GameLobby) {
                log.debug("[$clientId] Game started: $lobby")
                // The entry is dropped, so isMaster is false for this lobby from now on.
                lobbyMasters.remove(lobby.id)
                listener.onGameStarted(lobby.id)
            }

            override fun onLobbiesList(lobbies: List<GameLobby>) {
                log.debug("[$clientId] Lobbies list: $lobbies")
                // Entries for the listed lobbies are overwritten, and entries for lobbies missing
                // from the list are kept.
                lobbies.forEach {
                    lobbyMasters[it.id] = it.master
                }
                listener.onLobbiesList(lobbies.map {it.id})
            }

            override fun onError(message: String) {
                log.warn("[$clientId] Error: $message")
                listener.onError(message)
            }

            override fun onLobbyRemoved(lobby: GameLobby) {
                // Removal is only logged: the lobbyMasters entry stays, and the load test listener
                // is not told.
                log.info("[$clientId] Lobby removed: $lobby")
            }
        }
    }
}
