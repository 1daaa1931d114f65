/*
 * Fetches server credentials from the auth server, uses them to open a secure NATS connection, and
 * only on success builds a LobbyServerImpl on that connection. start() must come before stop(); if
 * the connection fails, start() returns false and lobbyServer stays null. stop() shuts down the
 * lobby server first and then disconnects the shared NATS client.
 */
package example.load

import com.valmeza.common.auth2.AuthServerClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.LocalStore
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyServer
import com.valmeza.games.lobby.LobbyServerImpl
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Server class for load testing
 */
class LoadTestServer(
    private val authServer: String = "http://localhost:8080",
    private val natsServer: String = "localhost:4222",
    private val authApp: String = "tgame",
    private val minPlayers: Int = 2,
    private val maxPlayers: Int = 10
) {
    private val log: Logger = LoggerFactory.getLogger(LoadTestServer::class.java)

    /**
     * Null until start() connects, and set back to null by stop().
     */
    private var lobbyServer: LobbyServer? = null
    private var natsClient: NatsClient

    init {
        // Created once per instance, so start() and stop() both act on this same client.
        this.natsClient = NatsClient()
    }

    /**
     * Starts the load test server
     *
     * @return true if server started successfully, false otherwise
     */
    fun start(): Boolean {
        log.info("Starting Load Test Server")

        log.info("=====================================================================")
        log.info("====    LOAD TEST SERVER   ====")
        log.info("=====================================================================")

        val store: LocalStore = TestLocalStore()

        val serverClient = AuthServerClient(store, AppEnvSettings.instance.APP_ACCOUNTS_SERVER, authServer)

        // The jwt and nkeySeed of this result are the credentials passed to connectSecure below.
        val serverUser = serverClient.getAuthData(authApp)
        log.debug("Server user: $serverUser")

        val url = "nats://$natsServer"
        log.debug("Connecting to NATS server: $url")

        val connected = natsClient.connectSecure(url, serverUser.jwt, serverUser.nkeySeed)

        // On failure no lobby server is built, so a later stop() only disconnects the client.
        if (connected) {
            log.debug("Connected to NATS server")

            val qnamer = QNamer(authApp, "server")

            // The first lambda runs when a lobby's game starts and forwards to onGameStart; the
            // second receives the id of a disconnected player.
            lobbyServer = LobbyServerImpl(
                natsClient,
                qnamer,
                minPlayers,
                maxPlayers,
                { lobby: GameLobby ->
                    log.debug("Game started with lobby: $lobby")
                    onGameStart(lobby)
                },
                { id: String -> log.info("player $id disconnected") },
                30,
                90
            )

            log.info("Load Test Server started")
            return true
        } else {
            log.error("Failed to connect to NATS server")
            return false
        }
    }

    /**
     * Stops the load test server
     */
    fun stop() {
        log.info("Stopping Load Test Server")
        // Stopped before the NATS disconnect, then cleared so a repeated stop() skips it.
        lobbyServer?.stop()
        lobbyServer = null
        natsClient.disconnect()
        log.info("Load Test Server stopped")
    }

    /**
     * Called when a game starts
     *
     * @param lobby Game lobby
     */
    private fun onGameStart(lobby: GameLobby) {
        log.info("Game started with lobby: $lobby")
        log.info("Players: ${lobby.players}")
    }
}
