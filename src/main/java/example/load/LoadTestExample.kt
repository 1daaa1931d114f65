package example.load

import com.valmeza.common.resources.AppEnvSettings
import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/**
 * Main class for load testing
 */
class LoadTestExample(
    private val numClients: Int = 100,
    private val redirectUrl: String? = null
) {
    private val log = LoggerFactory.getLogger(LoadTestExample::class.java)

    private val AUTH_SERVER: String = AppEnvSettings.instance.AUTH_SERVER_URL
    private val NATS_SERVER: String = "localhost:4222"
    private val AUTH_APP: String = "tgame"

    private var server: LoadTestServer? = null
    private val clients = mutableListOf<LoadTestClient>()
    private val lobbies = Collections.synchronizedList(mutableListOf<UUID>())

    /**
     * Starts the load test
     */
    fun start() {
        log.info("Starting Load Test Example with $numClients clients")

        // Check the number of clients
        if (numClients < 1 || numClients > 1000) {
            log.error("Number of clients must be between 1 and 1000")
            return
        }

        // Start the server in a separate thread
        thread {
            // startServer runs on its own thread and its result is never awaited. The one-second
            // sleep below is the only thing ordering server startup before the clients.
            startServer()
        }

        // Wait a second for the server to start
        Thread.sleep(1000)

        // Start clients
        startClients()

        // Let the test run for 30 seconds
        Thread.sleep(30_000)

        // Stop clients and server
        stopClientsAndServer()

        log.info("Load Test Example completed")
    }

    /**
     * Starts the server
     */
    private fun startServer() {
        server = LoadTestServer(
            authServer = redirectUrl ?: AUTH_SERVER,
            natsServer = NATS_SERVER,
            authApp = AUTH_APP
        )

        if (server!!.start()) {
            log.info("Server started successfully")
        } else {
            log.error("Failed to start server")
        }
    }

    /**
     * Starts clients
     */
    private fun startClients() {
        log.info("Starting $numClients clients")

        // Start clients with a short delay between them
        for (i in 1..numClients) {
            // Client ids are 1-based: "client1" through "client<numClients>".
            val clientId = "client$i"

            // Each client is created, started and sends its first createLobby on its own thread,
            // so callbacks from many clients arrive concurrently.
            thread {
                // Create client
                val client = LoadTestClient(
                    clientId = clientId,
                    authServer = redirectUrl ?: AUTH_SERVER,
                    natsServer = NATS_SERVER,
                    authApp = AUTH_APP
                )

                // Add client to list
                synchronized(clients) {
                    // Client threads add here concurrently, so additions lock on the list itself.
                    clients.add(client)
                }

                // Create client listener
                val listener = object : LoadTestClientListener {
                    // Set when a created lobby asks for the list: only that list leads on to a join
                    // or a new lobby, so the filtered lists asked for below ask for no more. Read
                    // and set on the client's two subscription threads.
                    @Volatile
                    private var listAsked = false

                    override fun onLobbyCreated(lobby: UUID) {
                        log.debug("[$clientId] Lobby created: $lobby")
                        // This appends to the shared synchronized lobbies list, not to a
                        // parameter.
                        lobbies.add(lobby)

                        // Get lobbies
                        listAsked = true
                        client.getLobbies()
                    }

                    // The parameter shadows the shared lobbies list, so the random pick below uses
                    // only the received list.
                    override fun onLobbiesList(lobbies: List<UUID>) {
                        log.debug("[$clientId] Lobbies list received: ${lobbies.size} lobbies")
                        if (!listAsked) return
                        listAsked = false

                        // Get filtered lobbies
                        client.getLobbies(mapOf("gameType" to "loadtest"))

                        // Get filtered lobbies
                        client.getLobbies(mapOf("criteria" to "any"))

                        // Join a random lobby
                        if (lobbies.isNotEmpty()) {
                            val randomLobby = lobbies.random()
                            log.debug("[$clientId] Joining lobby: $randomLobby")
                            client.joinLobby(randomLobby)
                        } else {
                            // If no lobbies available, create a new one
                            log.debug("[$clientId] No lobbies available, creating a new one")
                            client.createLobby(
                                mapOf(
                                    "gameType" to "loadtest",
                                    "timestamp" to System.currentTimeMillis().toString()
                                )
                            )
                        }
                    }

                    override fun onLobbyJoined(lobby: UUID) {
                        log.debug("[$clientId] Joined lobby: $lobby")

                        // Start game if we are master
                        if (client.isMaster(lobby)) {
                            log.debug("[$clientId] Starting game for lobby: $lobby")
                            client.startGame(lobby)
                        }
                    }

                    override fun onGameStarted(lobby: UUID) {
                        log.debug("[$clientId] Game started: $lobby")

                        // After game started, wait briefly before creating another lobby
                        Thread.sleep(500)

                        // Create another lobby
                        log.debug("[$clientId] Creating another lobby after game started")
                        // Creating a new lobby restarts the cycle: created, then list, then join
                        // or create, then started, and so on until the clients are stopped.
                        client.createLobby(
                            mapOf(
                                "gameType" to "loadtest",
                                "round" to System.currentTimeMillis().toString()
                            )
                        )
                    }

                    override fun onError(message: String) {
                        log.warn("[$clientId] Error: $message")
                    }
                }

                // Start client
                if (client.start(listener)) {
                    log.info("[$clientId] Client started successfully")

                    // Create a lobby
                    log.debug("[$clientId] Creating lobby")
                    // This first lobby request drives every later callback for this client.
                    client.createLobby(mapOf("gameType" to "loadtest"))
                } else {
                    log.error("[$clientId] Failed to start client")
                }
            }

            // Small delay between client starts
            Thread.sleep(50)
        }
    }

    /**
     * Stops clients and server
     */
    private fun stopClientsAndServer() {
        log.info("=".repeat(50))
        log.info("===== Stopping clients and server =====")
        log.info("=".repeat(50))

        // Stop all clients
        for (client in clients) {
            client.stop()
        }

        log.info("All clients stopped")

        // Stop server
        server?.stop()

        log.info("Server stopped")
    }
}

/**
 * Entry point
 */
fun main(args: Array<String>) {
    // A missing or non-numeric first argument falls back to 100. The optional second argument
    // replaces AUTH_SERVER for both server and clients.
    val numClients = args.getOrNull(0)?.toIntOrNull() ?: 100
    val redirectUrl = args.getOrNull(1)

    val loadTest = LoadTestExample(numClients, redirectUrl)
    loadTest.start()
}
