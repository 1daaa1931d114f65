// A plain stand-in for the directory server, which is not in the code.
package com.valmeza.stubs

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.directory.messages.DirectoryMessage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * What DirectoryPlayerClient and DirectoryServerClient (com.valmeza.games.directory) talk to. Players write on s.directory.<id>
 * and hear c.directory.<id>; servers write on sl.directory.in.<app> and hear sl.directory.out.<app>. Each one that
 * says Hello is pinged at once and every [pingMs] (a Pong gets a Ping2) and is gone on Bye or after [missedPings]
 * rounds without an answer. Server clients hear of players and servers coming and going on sl.directory.out.all; a
 * server that says Hello also hears of every player already there.
 */
class DirectoryStub(private val nats: NatsClient, private val pingMs: Long = 5000, private val missedPings: Int = 3) {
    private val q = QNamer(QNamer.APP_DIRECTORY)

    /**
     * Players or servers: where each is reached, what the servers are told when one comes or goes, and when each
     * last answered.
     */
    private inner class Peers(
        val to: (String) -> String,
        val connected: (String) -> DirectoryMessage,
        val disconnected: (String) -> DirectoryMessage,
        val onHello: (String) -> Unit = {},
    ) {
        val lastSeen = ConcurrentHashMap<String, Long>()

        fun handle(id: String, msg: DirectoryMessage) {
            val now = System.currentTimeMillis()
            when (msg) {
                is DirectoryMessage.Hello -> {
                    if (lastSeen.put(id, now) == null) nats.publish(q.serverLineOutToAll(), connected(id))
                    onHello(id)
                    nats.publish(to(id), DirectoryMessage.Ping(now))
                }
                is DirectoryMessage.Pong -> {
                    lastSeen.replace(id, now)
                    nats.publish(to(id), DirectoryMessage.Ping2(msg.pingTs, msg.pongTs, now))
                }
                is DirectoryMessage.Pong2 -> lastSeen.replace(id, now)
                is DirectoryMessage.Bye -> if (lastSeen.remove(id) != null) nats.publish(q.serverLineOutToAll(), disconnected(id))
                else -> {}
            }
        }

        fun pingAll() {
            val now = System.currentTimeMillis()
            lastSeen.forEach { (id, seen) ->
                if (seen < now - missedPings * pingMs) {
                    lastSeen.remove(id)
                    nats.publish(q.serverLineOutToAll(), disconnected(id))
                } else {
                    nats.publish(to(id), DirectoryMessage.Ping(now))
                }
            }
        }
    }

    private val players = Peers(q::serverSendApp, DirectoryMessage::UserConnected, DirectoryMessage::UserDisconnected)
    private val servers = Peers(q::serverLineOutTo, DirectoryMessage::ServerConnected, DirectoryMessage::ServerDisconnected) { server ->
        players.lastSeen.keys.forEach { nats.publish(q.serverLineOutTo(server), DirectoryMessage.UserConnected(it)) }
    }

    init {
        nats.subscribe(q.serverListenAppMask(), MsgConverter.converter(DirectoryMessage::class.java)) { si, msg -> players.handle(si.clientId(), msg) }
        nats.subscribe(q.serverLineInWithMask(), MsgConverter.converter(DirectoryMessage::class.java)) { si, msg -> servers.handle(si.clientId(), msg) }
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate({ players.pingAll(); servers.pingAll() }, pingMs, pingMs, TimeUnit.MILLISECONDS)
    }
}
