/*
 * Factory functions that build a QNamer for the given app and wrap it in the lobby client or
 * server implementation.
 */
package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer

class LobbyLibrary {
    companion object {
        /**
         * username becomes the QNamer myId, which shapes the client's subject names. clientId
         * becomes currentPlayerId, which is used for pings and membership checks. The Int ping
         * interval is widened to Long.
         */
        fun createClient(
            natsClient: NatsClient,
            username: String,
            appName: String,
            listener: LobbyClientListener,
            language: String = "en",
            pingIntervalSeconds: Int = 30,
            clientId: String
        ): LobbyClient {
            val qnamer = QNamer(
                app = appName,
                myId = username
            )
            return LobbyClientImpl(
                natsClient,
                qnamer,
                listener,
                language,
                pingIntervalSeconds.toLong(),
                clientId
            )
        }

        /**
         * The server's QNamer always uses the fixed myId "server".
         */
        fun createServer(
            appName: String,
            natsClient: NatsClient,
            minPlayers: Int,
            maxPlayers: Int,
            onGameStartCallback: (GameLobby) -> Unit,
            onPlayerDisconnected: (String) -> Unit
        ): LobbyServer {
            val qnamer = QNamer(
                app = appName,
                myId = "server"
            )
            // The two trailing Long values are fixed here and cannot be changed through
            // createServer.
            return LobbyServerImpl(
                natsClient,
                qnamer,
                minPlayers,
                maxPlayers,
                onGameStartCallback,
                onPlayerDisconnected,
                30L,
                89L
            )
        }
    }
}
