/*
 * Runs a timed end-to-end lobby scenario in one process. A lobby server and two player clients
 * each start on their own thread, and after a fixed ten-second window all three are stopped.
 * player1 creates a lobby two seconds after connecting. When player2's client reports a created
 * lobby, it joins that lobby. When player1 sees a joined lobby that can start, it starts the game
 * once. Progress is driven by fixed sleeps, not by waiting for events, and success shows up only
 * as log output from onGameStarted.
 */
package example.tgame

import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.games.lobby.GameLobby
import org.slf4j.LoggerFactory
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Example application for testing lobby functionality with TGame
 */
class TGameLobbyExample {
    private val log = LoggerFactory.getLogger(TGameLobbyExample::class.java)
    
    /**
     * Only the auth server URL comes from environment settings; the NATS address and app name are
     * fixed here.
     */
    private val AUTH_SERVER = AppEnvSettings.instance.AUTH_SERVER_URL
    private val NATS_SERVER = "localhost:4222"
    private val AUTH_APP = "tgame"
    private val MIN_PLAYERS = 2
    private val MAX_PLAYERS = 2
    
    /**
     * Assigned from the worker threads. Each stays null until its thread has run the constructor,
     * and stopClientsAndServer then skips it.
     */
    private var server: TGameLobbyServer? = null
    private var player1Client: TGameLobbyClient? = null
    private var player2Client: TGameLobbyClient? = null
    
    /**
     * Holds the lobby ids player1 has already asked to start, so a repeated onLobbyJoined for the
     * same lobby does not call startGame twice.
     */
    private val startedLobbies = mutableSetOf<UUID>()

    /**
     * Run the example: start the server and two clients, then stop them
     */
    fun start() {
        log.info("Starting TGame Lobby Example")

        thread { startServer() }
        // The one-second pause gives the server a head start before the clients connect.
        Thread.sleep(1000)
        thread { startClient("player1") }
        thread { startClient("player2") }

        // This is a fixed window for the whole create, join and start flow; stopping follows it
        // whether or not the game started.
        Thread.sleep(10000)

        stopClientsAndServer()
        
        log.info("TGame Lobby Example completed")
    }

    /**
     * Stop clients and server
     */
    private fun stopClientsAndServer() {
        log.info("=".repeat(50))
        log.info("===== Stopping clients and server =====")
        log.info("=".repeat(50))

        // Clients are stopped before the server, each through a null-safe call.
        player1Client?.stop()
        log.info("Player 1 client stopped")
        
        player2Client?.stop()
        log.info("Player 2 client stopped")
        
        server?.stop()
        log.info("Server stopped")
    }

    /**
     * Start server
     */
    private fun startServer() {
        server = TGameLobbyServer(
            authServer = AUTH_SERVER,
            natsServer = NATS_SERVER,
            authApp = AUTH_APP,
            minPlayers = MIN_PLAYERS,
            maxPlayers = MAX_PLAYERS
        )
        
        // The !! applies to the value assigned just above on this same thread.
        if (server!!.start()) {
            log.info("Server started successfully")
        } else {
            log.error("Failed to start server")
        }
    }

    /**
     * Start client
     */
    private fun startClient(clientId: String) {
        val client = TGameLobbyClient(
            clientId = clientId,
            authServer = AUTH_SERVER,
            natsServer = NATS_SERVER,
            authApp = AUTH_APP
        )
        
        // Any id other than "player1" is stored as player2Client.
        if (clientId == "player1") {
            player1Client = client
        } else {
            player2Client = client
        }

        val listener = object : TGameLobbyClientListener {
            override fun onLobbyCreated(lobby: GameLobby) {
                log.debug("[$clientId] Lobby created: $lobby")
                // Only player2 reacts to a created lobby, by joining it; player1, the creator,
                // just logs the event.
                if (clientId == "player2") {
                    log.debug("[$clientId] Joining lobby: ${lobby.id}")
                    client.joinLobby(lobby.id)
                }
            }

            override fun onLobbyJoined(lobby: GameLobby) {
                log.info("[$clientId] Lobby joined: $lobby")
                // Three conditions must hold: only the creator starts the game, only when the
                // lobby reports it can start, and only once per lobby id.
                if (clientId == "player1" && lobby.canStart() && !startedLobbies.contains(lobby.id)) {
                    log.debug("[$clientId] Starting game for lobby: ${lobby.id}")
                    startedLobbies.add(lobby.id)
                    client.startGame(lobby.id)
                }
            }

            override fun onLobbyLeft(lobby: GameLobby) {
                log.debug("[$clientId] Lobby left: $lobby")
            }

            override fun onGameStarted(lobby: GameLobby) {
                log.debug("[$clientId] Game started: $lobby")
                log.info("=".repeat(50))
                log.info("[$clientId] ===== GAME STARTED SUCCESSFULLY ===== Game ID: ${lobby.id}, Game Name: ${lobby.name}")
                log.info("=".repeat(50))
            }

            override fun onLobbiesList(lobbies: List<GameLobby>) {
                log.debug("[$clientId] Lobbies list: $lobbies")
            }

            override fun onError(message: String) {
                log.warn("[$clientId] Error: $message")
            }
        }
        
        if (client.start(listener)) {
            log.info("[$clientId] Client started successfully")
            
            if (clientId == "player1") {
                // The two-second delay before player1 creates the lobby gives player2 time to
                // finish starting so it can see the creation.
                Thread.sleep(2000)
                log.info("[$clientId] Creating lobby")
                // This map is passed through TGameLobbyClient.createLobby to the lobby client
                // unchanged.
                client.createLobby(mapOf("gameType" to "tgame"))
            }
        } else {
            log.error("[$clientId] Failed to start client")
        }
    }
}

/**
 * Application entry point
 */
fun main() {
    TGameLobbyExample().start()
}
