/*
 * Tests the lobby library's factory functions over NATS. A server is created with a callback for
 * leaving players, then two clients are created, one of them pinging each second. A subscriber on
 * bob's lobby send subject checks that bob's ping arrives within three seconds. Then ann creates a
 * lobby, bob joins and leaves, and the server must report bob. The app name has a random suffix so
 * runs do not share subjects.
 */
package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.messages.LobbyMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Needs nats-server with TLS on localhost:4222 (stubs/run nats).
 */
class LobbyLibraryTest {

    private val natsClients = mutableListOf<NatsClient>()
    private val app = "librarytest" + UUID.randomUUID().toString().take(8)

    private fun nats() = NatsClient().also { it.connect("nats://localhost:4222"); natsClients += it }

    @AfterEach
    fun close() = natsClients.forEach { it.disconnect() }

    @Test
    fun theLibraryClientPingsAtItsIntervalAndTheServerReportsALeavingPlayer() {
        val disconnected = LinkedBlockingQueue<String>()
        // Only the last callback is recorded; it receives the id of a player who leaves.
        LobbyLibrary.createServer(app, nats(), 2, 2, {}, { disconnected.add(it) })
        val pings = LinkedBlockingQueue<LobbyMessage>()
        // Listens on the subject bob's client sends to and keeps only pings.
        nats().subscribe(QNamer(app, "bob").clientSendLobby(), MsgConverter.converter(LobbyMessage::class.java)) { _, msg ->
            if (msg is LobbyMessage.LobbyPing) pings.add(msg)
        }
        val a = LobbyProtocolTest.Events(); val b = LobbyProtocolTest.Events()
        val ann = LobbyLibrary.createClient(nats(), "ann", app, a, clientId = "ann")
        val bob = LobbyLibrary.createClient(nats(), "bob", app, b, pingIntervalSeconds = 1, clientId = "bob")
        // Bob pings every second, so a ping carrying his id must arrive within three seconds.
        assertEquals(LobbyMessage.LobbyPing("bob"), pings.poll(3, TimeUnit.SECONDS))

        ann.createLobby(emptyMap())
        val lobby = a.next("created") as GameLobby
        bob.joinLobby(lobby.id)
        b.next("joined")
        bob.leaveLobby(lobby.id)
        assertEquals("bob", disconnected.poll(5, TimeUnit.SECONDS))
    }
}
