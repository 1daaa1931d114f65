/*
 * Checks the directory handshake over NATS. A watcher listens on the two subjects of a per-test
 * id, and a server client is started that must answer with a pong. A player client with the same
 * id must then be reported as connected and send pong and pong2, and after shutdown it must be
 * reported as disconnected. The random id keeps this run's subjects apart from other traffic, and
 * every NATS client made is disconnected after the test.
 */
package com.valmeza.games.directory

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.directory.clients.DirectoryPlayerClient
import com.valmeza.games.directory.clients.DirectoryServerClient
import com.valmeza.games.directory.messages.DirectoryMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Needs the directory stand-in on NATS with TLS on localhost:4222 (stubs/run).
 */
class DirectoryClientsTest {

    /**
     * Holds every connection opened by nats(), so close() can disconnect them all.
     */
    private val natsClients = mutableListOf<NatsClient>()

    private fun nats() = NatsClient().also { it.connect("nats://localhost:4222"); natsClients += it }

    /** Waits for the first element that matches, skipping others (other players and servers share the subjects). */
    private fun <T> LinkedBlockingQueue<T>.next(what: String, match: (T) -> Boolean): T {
        while (true) {
            // poll returns null after five seconds with nothing, which fails the test naming what
            // was awaited.
            val v = poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $what")
            if (match(v)) return v
        }
    }

    @AfterEach
    fun close() = natsClients.forEach { it.disconnect() }

    @Test
    fun playerHelloPingsAndByeReachAServer() {
        val id = "dirtest" + UUID.randomUUID().toString().take(8)
        val connected = LinkedBlockingQueue<String>()
        val disconnected = LinkedBlockingQueue<String>()
        val seen = LinkedBlockingQueue<Pair<String, DirectoryMessage>>()
        val watch = nats()
        // Subscribed before either client starts, so no early message is missed.
        for (subject in listOf("s.directory.$id", "sl.directory.in.$id")) {
            watch.subscribe(subject, MsgConverter.converter(DirectoryMessage::class.java)) { si, msg -> seen.add(si.queue to msg) }
        }
        // The two callbacks receive the user id of each player that connects or disconnects.
        DirectoryServerClient(nats(), QNamer(id), { connected.add(it) }, { disconnected.add(it) })
        seen.next("server's pong") { it.first == "sl.directory.in.$id" && it.second is DirectoryMessage.Pong }

        // The player is named with the app name and the same id. Its connection, pongs and
        // disconnection are each matched on that id or on subjects built from it.
        val player = DirectoryPlayerClient(nats(), QNamer("tetris", id))
        connected.next("UserConnected") { it == id }
        seen.next("player's pong") { it.first == "s.directory.$id" && it.second is DirectoryMessage.Pong }
        seen.next("player's pong2") { it.first == "s.directory.$id" && it.second is DirectoryMessage.Pong2 }

        player.shutdown()
        disconnected.next("UserDisconnected") { it == id }
    }
}
