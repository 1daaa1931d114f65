/*
 * Brings up the lobby service: it fetches a JWT and nkey seed from the auth server, opens a secure
 * NATS connection with them, and builds a LobbyServerImpl on that connection. After a successful
 * connection the main thread blocks indefinitely, and a JVM shutdown hook registered just before
 * blocking stops the lobby server and then disconnects NATS. If the connection fails, start logs
 * an error and returns without registering the hook or blocking.
 */
package com.valmeza.games.lobby

import com.valmeza.common.auth2.AuthServerClient
import com.valmeza.common.auth2.dto.v2.V2ServerTokenDto
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.LocalStore
import com.valmeza.common.store.TestLocalStore
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AppLobbyServer {

    val log: Logger = LoggerFactory.getLogger(AppLobbyServer::class.java)

    val env = AppEnvSettings()
    lateinit var natsClient: NatsClient
    lateinit var lobbyServer: LobbyServer

    fun start() {
        log.info("Starting Lobby Server")
        log.info("=====================================================================")
        log.info("====    LOBBY SERVER   ====")
        log.info("=====================================================================")

        // Global exception handler
        Thread.setDefaultUncaughtExceptionHandler { th, e ->
            println("Uncaught exception in thread ${th.name}: ${e.message}")
        }

        log.info("Authorization with auth server")
        val store: LocalStore = TestLocalStore()
        val authClient = AuthServerClient(
            store = store,
            serverToken = env.APP_ACCOUNTS_SERVER,
            authServer = env.AUTH_SERVER_URL,
            app = "lobby"
        )
        // Only the jwt and nkeySeed fields of the returned V2ServerTokenDto are used, and both go
        // straight to connectSecure.
        val authData: V2ServerTokenDto = authClient.getAuthData()
        log.info("Received auth data: JWT and nkeySeed")

        log.info("Connect to NATS using JWT and nkeySeed")
        natsClient = NatsClient()
        val connected = natsClient.connectSecure(env.NATS_SERVER_URL, authData.jwt, authData.nkeySeed)

        if (connected) {
            log.info("Successfully connected to NATS server using secure connection")

            // Create QNamer for the lobby service
            val qnamer = QNamer("tetris", "server")

            log.info("Initialize the TetrisLobbyServer")
            // The game-start callback only logs the lobby id and its player list, and it is the
            // only reaction here to a game starting.
            lobbyServer = LobbyServerImpl(natsClient, qnamer, 2, 8, { lobby ->
                log.info("Game started in lobby {} with players {}", lobby.id, lobby.players)
            })

            log.info("Tetris Lobby Server initialized and ready to accept connections")

            // Keep the application running
            waitForShutdown()
        } else {
            log.error("Failed to connect to NATS server")
        }
    }

    private fun waitForShutdown() {
        log.info("Server is running. Use SIGTERM to stop.")

        // Add shutdown hook
        Runtime.getRuntime().addShutdownHook(Thread {
            log.info("Shutdown signal received")
            cleanup()
        })

        // Keep the main thread alive
        val lock = Object()
        // The lock is local and no other code can reach it, so the thread stays parked until it is
        // interrupted; that interruption is logged, and then start returns.
        synchronized(lock) {
            try {
                lock.wait()
            } catch (e: InterruptedException) {
                log.info("Server interrupted")
            }
        }
    }

    private fun cleanup() {
        log.info("Cleaning up resources")
        // Stops the lobby server before disconnecting the NATS client it was built with. The
        // isInitialized checks skip any field that was never assigned.
        if (::lobbyServer.isInitialized) {
            lobbyServer.stop()
        }
        if (::natsClient.isInitialized) {
            natsClient.disconnect()
        }
        log.info("Cleanup completed")
    }
}

fun main() {
    AppLobbyServer().start()
}
