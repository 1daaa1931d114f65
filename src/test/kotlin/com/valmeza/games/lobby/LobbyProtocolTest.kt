/*
 * Drives a lobby server and three clients over NATS through a whole lobby life. The steps are
 * create, list, join, a refused join, a refused start, leave, another refused start, and finally a
 * start that reaches the server and both players. Each client reports to its own Events, which
 * turns callbacks into a queue that the test reads in order. A second test checks that a
 * subscription keeps delivering after its handler throws. Every NATS connection is kept and
 * disconnected after each test, and the app name gets a random suffix.
 */
package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.messages.LobbyMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Needs nats-server with TLS on localhost:4222 (stubs/run nats).
 */
class LobbyProtocolTest {

    /** Records every callback as (name, payload). */
    class Events : LobbyClientListener {
        /**
         * Each entry is a callback name paired with its argument, in arrival order.
         */
        val queue = LinkedBlockingQueue<Pair<String, Any>>()
        override fun onLobbyCreated(lobby: GameLobby) { queue.add("created" to lobby) }
        override fun onLobbyJoined(lobby: GameLobby) { queue.add("joined" to lobby) }
        override fun onLobbyLeft(lobby: GameLobby) { queue.add("left" to lobby) }
        override fun onGameStarted(lobby: GameLobby) { queue.add("started" to lobby) }
        override fun onLobbiesList(lobbies: List<GameLobby>) { queue.add("list" to lobbies) }
        override fun onError(message: String) { queue.add("error" to message) }
        override fun onLobbyRemoved(lobby: GameLobby) { queue.add("removed" to lobby) }

        /** Waits for the next callback of that name, skipping others. */
        fun next(name: String): Any {
            while (true) {
                // Entries with other names are dropped, and five seconds with nothing fails the
                // test naming the awaited callback.
                val (n, v) = queue.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $name")
                if (n == name) return v
            }
        }
    }

    private val natsClients = mutableListOf<NatsClient>()
    private val app = "lobbytest" + UUID.randomUUID().toString().take(8)

    private fun nats() = NatsClient().also { it.connect("nats://localhost:4222"); natsClients += it }

    /**
     * The client's id is used both in its QNamer and as its last constructor argument.
     */
    private fun client(id: String, events: Events) = LobbyClientImpl(nats(), QNamer(app, id), events, "en", 30L, id)

    @AfterEach
    fun close() = natsClients.forEach { it.disconnect() }

    @Test
    fun createJoinLeaveAndStartWithTheirErrors() {
        val startedOnServer = LinkedBlockingQueue<GameLobby>()
        // Records each lobby whose game the server starts.
        LobbyServerImpl(nats(), QNamer(app, "server"), 2, 2, { startedOnServer.add(it) })
        val a = Events(); val b = Events(); val c = Events()
        val clientA = client("alice", a)
        val clientB = client("bob", b)
        val clientC = client("carol", c)

        clientA.createLobby(mapOf("startingLevel" to "2"))
        val lobby = a.next("created") as GameLobby
        assertEquals("alice", lobby.master)
        assertEquals("2", lobby.parameters["startingLevel"])
        // The generated lobby name must consist of three space-separated words.
        assertEquals(3, lobby.name.split(" ").size)

        clientB.getLobbies()
        @Suppress("UNCHECKED_CAST")
        assertTrue((b.next("list") as List<GameLobby>).any { it.id == lobby.id })
        clientB.joinLobby(lobby.id)
        assertEquals(listOf("alice", "bob"), (b.next("joined") as GameLobby).players)
        assertEquals(lobby.id, clientB.getCurrentLobby()?.id)

        // With alice and bob already in, carol's join is refused as full.
        clientC.joinLobby(lobby.id)
        assertEquals("Lobby is full", c.next("error"))
        clientB.startGame(lobby.id)
        assertEquals("Only the master can start the game", b.next("error"))

        // After bob leaves, only the master remains, and alice's start is refused.
        clientB.leaveLobby(lobby.id)
        b.next("left")
        assertEquals(null, clientB.getCurrentLobby())
        clientA.startGame(lobby.id)
        assertTrue((a.next("error") as String).startsWith("Cannot start the game"))

        clientB.joinLobby(lobby.id)
        b.next("joined")
        // With bob back in, the start reaches the server callback first and then both clients.
        clientA.startGame(lobby.id)
        assertEquals(lobby.id, startedOnServer.poll(5, TimeUnit.SECONDS)?.id)
        assertEquals(lobby.id, (a.next("started") as GameLobby).id)
        assertEquals(lobby.id, (b.next("started") as GameLobby).id)
    }

    @Test
    fun aMessageWhoseHandlerThrowsLeavesTheSubscriptionReading() {
        val got = LinkedBlockingQueue<LobbyMessage>()
        // An Error message makes the handler throw; any other message is queued.
        nats().subscribe("$app.throwing", MsgConverter.converter(LobbyMessage::class.java)) { _, msg ->
            if (msg is LobbyMessage.Error) throw RuntimeException(msg.message)
            got.add(msg)
        }
        val sender = nats()
        sender.publish("$app.throwing", LobbyMessage.Error("first"))
        sender.publish("$app.throwing", LobbyMessage.LobbyPing("second"))
        // The ping is seen only if the throw on the first message did not end the subscription.
        assertEquals(LobbyMessage.LobbyPing("second"), got.poll(5, TimeUnit.SECONDS))
    }
}
