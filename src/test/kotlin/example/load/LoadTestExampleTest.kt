/*
 * Runs the load-test example against a live NATS server and the auth service. One test drives a
 * LoadTestServer and two LoadTestClients through create, join and start, and waits on each
 * client's recorded events between steps. The other runs LoadTestExample while listening on the
 * lobby subjects itself, and compares lobbies created with games started. Each test stops what it
 * started in finally, so a failed assertion does not leave connections open.
 */
package example.load

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.games.lobby.messages.LobbyMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Needs the auth stand-in and nats-server (stubs/run): the example's server logs in with the token of
 * APP_ACCOUNTS_SERVER, its clients with a registered login, which is also the id the lobby knows them by.
 */
class LoadTestExampleTest {

    /** Records (event, lobby) of one client. */
    class Events : LoadTestClientListener {
        /**
         * Listener callbacks add here and the test thread blocks on poll, so the queue is what
         * hands events from the callbacks to the test.
         */
        val queue = LinkedBlockingQueue<Pair<String, UUID>>()
        override fun onLobbyCreated(lobby: UUID) { queue.add("created" to lobby) }
        override fun onLobbiesList(lobbies: List<UUID>) {}
        override fun onLobbyJoined(lobby: UUID) { queue.add("joined" to lobby) }
        override fun onGameStarted(lobby: UUID) { queue.add("started" to lobby) }
        override fun onError(message: String) {}

        /**
         * Skips events with other names until one named name arrives. The 10 s limit applies to
         * each poll, not to the whole search, and a 10 s gap with no event fails the test.
         */
        fun next(name: String): UUID {
            while (true) {
                val (n, v) = queue.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name")
                if (n == name) return v
            }
        }
    }

    @Test
    fun theCreatorIsMasterAndStartsTheGame() {
        val auth = AppEnvSettings().AUTH_SERVER_URL
        // The first 8 characters of a random UUID give each run its own app name, so lobby servers
        // of other runs do not answer these clients.
        val app = "loadtest" + UUID.randomUUID().toString().take(8)
        val server = LoadTestServer(auth, authApp = app)
        val clients = listOf(LoadTestClient("client1", auth, authApp = app), LoadTestClient("client2", auth, authApp = app))
        val events = listOf(Events(), Events())
        try {
            assertTrue(server.start())
            clients.forEachIndexed { i, c -> assertTrue(c.start(events[i])) }
            clients[0].createLobby()
            // client2 joins by the id that client1's own created event reported.
            val lobby = events[0].next("created")
            clients[1].joinLobby(lobby)
            // Awaiting client1's joined event ensures the server has handled the join before
            // isMaster is asked.
            assertEquals(lobby, events[0].next("joined"))
            assertTrue(clients[0].isMaster(lobby))
            clients[0].startGame(lobby)
            assertEquals(lobby, events[1].next("started"))
        } finally {
            clients.forEach { it.stop() }
            server.stop()
        }
    }

    @Test
    fun theExampleStartsAGameInMostLobbiesItCreates() {
        val creates = AtomicInteger(); val games = AtomicInteger()
        val nats = NatsClient().apply { connect(AppEnvSettings().NATS_SERVER_URL) }
        val lobby = MsgConverter.converter(LobbyMessage::class.java)
        // These raw subscriptions under the tgame app name count CreateLobby and GameStarted
        // messages directly on the subjects QNamer gives, apart from the example's own listeners.
        nats.subscribe(QNamer("tgame").serverListenLobbyEverything(), lobby) { _, msg ->
            if (msg is LobbyMessage.CreateLobby) creates.incrementAndGet()
        }
        nats.subscribe(QNamer("tgame").clientListenLobbyAll(), lobby) { _, msg ->
            if (msg is LobbyMessage.GameStarted) games.incrementAndGet()
        }
        try {
            // The counts are read only after start returns. games * 2 > creates asks for a game in
            // more than half the lobbies: 6 games in 11 lobbies passes, and 5 in 10 fails.
            LoadTestExample(5).start() // runs 30 s
            // A client that asked for more lists with every list it got left its lobbies unjoined.
            assertTrue(games.get() * 2 > creates.get(), "${games.get()} games in ${creates.get()} lobbies")
        } finally {
            // Disconnecting in finally drops both counting subscriptions even when the assertion
            // fails.
            nats.disconnect()
        }
    }
}
