/*
 * Hosts the server side of the lobby. start obtains server auth data and connects the NatsClient
 * securely. On success it builds a LobbyServerImpl with the configured player limits and two
 * callbacks. The game-start callback logs the lobby and its players and then calls onGameStart,
 * while the disconnect callback only logs the login. stop stops and drops the lobby server before
 * disconnecting NATS.
 */
package example.tgame

import com.valmeza.common.auth2.AuthServerClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyServer
import com.valmeza.games.lobby.LobbyServerImpl
import org.slf4j.LoggerFactory

/**
 * TGame lobby server example using NATS and LobbyServerImpl
 */
class TGameLobbyServer(
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame",
    private val minPlayers: Int = 2,
    private val maxPlayers: Int = 2
) {
    private val log = LoggerFactory.getLogger(TGameLobbyServer::class.java)
    
    private var lobbyServer: LobbyServer? = null
    /**
     * Created once with the object and reused by every start, unlike the client class, which
     * builds a new one per start.
     */
    private var natsClient: NatsClient = NatsClient()

    /**
     * Start the TGame lobby server
     */
    fun start(): Boolean {
        log.info("Starting TGame Lobby Server")

        log.info("=====================================================================")
        log.info("====    SERVER   ====")
        log.info("=====================================================================")
        
        // Get authentication data
        val store = TestLocalStore()
        
        // Server credentials are fetched through the accounts server URL from environment settings
        // together with the given auth server URL.
        val serverClient = AuthServerClient(store, AppEnvSettings.instance.APP_ACCOUNTS_SERVER, authServer)
        val serverUser = serverClient.getAuthData(authApp)
        
        log.info("Server user: $serverUser")
        
        // Connect to NATS server
        val url = "nats://$natsServer"
        
        log.info("Connecting to NATS server: $url")
        
        if (natsClient.connectSecure(url, serverUser.jwt, serverUser.nkeySeed)) {
            log.info("Connected to NATS server")
            
            // The fixed name "server" takes the place that a player's login has in the client.
            val qnamer = QNamer(authApp, "server")
            // Created only after a successful connect; if connecting fails, lobbyServer stays null
            // and stop skips it.
            lobbyServer = LobbyServerImpl(
                natsClient,
                qnamer,
                minPlayers,
                maxPlayers,
                { lobby ->
                    log.info("Game started with lobby: $lobby")
                    log.info("Players: ${lobby.players}")
                    onGameStart(lobby)
                },
                { login ->
                    log.info("player $login disconnected")
                },
                30L,
                90L
            )
            
            log.info("Lobby server started")
            return true
        } else {
            log.error("Failed to connect to NATS server")
            return false
        }
    }

    /**
     * Stop the TGame lobby server
     */
    fun stop() {
        log.info("Stopping TGame Lobby Server")
        lobbyServer?.stop()
        // Cleared so that a second stop does not stop the same lobby server again.
        lobbyServer = null
        natsClient.disconnect()
        log.info("TGame Lobby Server stopped")
    }

    /**
     * Handle game start event
     */
    fun onGameStart(lobby: GameLobby) {
        // Log detailed information about the game start
        log.info("Game started with lobby: $lobby")
        
        // This method only logs; nothing here sends anything to the players.
        log.info("Game started message should be displayed for all players")
    }
}
