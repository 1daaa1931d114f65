package com.valmeza.tetris.client

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyProtocolTest
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgBestPlayersList
import com.valmeza.tetris.messages.MsgGameEnded
import com.valmeza.tetris.messages.MsgGameStandings
import com.valmeza.tetris.messages.MsgGetBestPlayers
import com.valmeza.tetris.messages.MsgGetMatchReplays
import com.valmeza.tetris.messages.MsgGetServerStats
import com.valmeza.tetris.messages.MsgGetTopScores
import com.valmeza.tetris.messages.MsgMatchReplays
import com.valmeza.tetris.messages.MsgPlayerReplay
import com.valmeza.tetris.messages.MsgPlayerStatus
import com.valmeza.tetris.messages.MsgServerStats
import com.valmeza.tetris.messages.MsgTopScoresList
import com.valmeza.tetris.messages.TopScoresPeriod
import com.valmeza.tetris.replay.ReplayData
import com.valmeza.tetris.replay.ReplaySerializer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/**
 * N6/N7 and the requests of N9-N11 against the servers of `stubs/run` (auth, rating, lobby and the tetris game
 * server stand-ins): two players, speaking as TetrisClient and TetrisGameClient do, play a short game.
 */
class NetworkGameServerTest {

    /** One player: a user of the auth server, on NATS, with a lobby client and the replies of the game server. */
    inner class Player {
        val login: String
        val nats = NatsClient()
        val qnamer: QNamer
        val events = LobbyProtocolTest.Events()
        val lobby: LobbyClientImpl
        val inbox = LinkedBlockingQueue<MsgBaseTetris>()

        init {
            val auth = AuthRegularClient(TestLocalStore(), env.AUTH_SERVER_URL).getAuthData("tetris")
            login = auth.login
            qnamer = QNamer("tetris", login)
            nats.connectSecure(env.NATS_SERVER_URL, auth.jwt, auth.nkeySeed)
            natsClients += nats
            nats.subscribe(qnamer.clientListenApp(), MsgConverter.converter(MsgBaseTetris::class.java)) { _, msg -> inbox.add(msg) }
            lobby = LobbyClientImpl(nats, qnamer, events, "en", 30L, login)
        }

        fun send(msg: MsgBaseTetris) = nats.publish(qnamer.clientSend2App(), msg)

        /** The next message of that type that passes the check, skipping others. */
        fun <T : MsgBaseTetris> next(type: Class<T>, check: (T) -> Boolean = { true }): T {
            while (true) {
                val msg = inbox.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${type.simpleName}")
                if (type.isInstance(msg) && check(type.cast(msg))) return type.cast(msg)
            }
        }
    }

    private val env = AppEnvSettings.instance
    private val natsClients = mutableListOf<NatsClient>()

    @AfterEach
    fun close() = natsClients.forEach { it.disconnect() }

    private fun gzipReplay(finalScore: Long): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(ReplaySerializer().serialize(ReplayData(events = emptyList(), totalDurationMs = 1000, finalScore = finalScore)).toByteArray()) }
        return out.toByteArray()
    }

    @Test
    fun standingsEndWithRatingsThenReplaysTopScoresBestPlayersAndStats() {
        val a = Player()
        val b = Player()
        a.lobby.createLobby(mapOf("name" to "test", "maxPlayers" to "2", "gameDurationMinutes" to "1"))
        val lobby = a.events.next("created") as GameLobby
        b.lobby.joinLobby(lobby.id)
        b.events.next("joined")
        a.lobby.startGame(lobby.id)
        assertEquals(lobby.id, (b.events.next("started") as GameLobby).id)
        val gameId = lobby.id

        // N6: standings every second, the better score first, names from the auth server.
        a.send(MsgPlayerStatus(gameId, a.login, 300, true, 4))
        b.send(MsgPlayerStatus(gameId, b.login, 100, true, 7))
        val standings = b.next(MsgGameStandings::class.java) { it.gameId == gameId && it.standings[b.login]?.score == 100 && it.standings[a.login]?.score == 300 }
        assertEquals(1, standings.standings[a.login]!!.position)
        assertEquals(2, standings.standings[b.login]!!.position)
        assertEquals(7, standings.standings[b.login]!!.glassHeight)
        assertEquals(300, standings.bestScore)
        assertTrue(standings.standings[a.login]!!.playerName.isNotBlank() && standings.standings[a.login]!!.playerName != a.login)

        // N7: both out ends the game; final standings carry the rating and its change from the rating server.
        a.send(MsgPlayerStatus(gameId, a.login, 500, false, 0))
        b.send(MsgPlayerStatus(gameId, b.login, 200, false, 20))
        val ended = a.next(MsgGameEnded::class.java) { it.gameId == gameId }.finalStandings.associateBy { it.playerId }
        assertEquals(listOf(1, 500), ended[a.login]!!.let { listOf(it.position, it.score) })
        assertEquals(listOf(2, 200), ended[b.login]!!.let { listOf(it.position, it.score) })
        assertTrue(ended[a.login]!!.rating > 0 && ended[a.login]!!.ratingChange > 0 && ended[b.login]!!.ratingChange < 0, "$ended")

        // N9: replays as sent, valid when their final score is the last reported one.
        a.send(MsgPlayerReplay(gameId, a.login, gzipReplay(500)))
        b.send(MsgPlayerReplay(gameId, b.login, gzipReplay(999)))
        Thread.sleep(500)
        a.send(MsgGetMatchReplays(gameId))
        val replays = a.next(MsgMatchReplays::class.java) { it.gameId == gameId }
        assertEquals(setOf(a.login, b.login), replays.replays.keys)
        assertEquals(mapOf(a.login to true, b.login to false), replays.validity)

        // N10, N11, games today.
        a.send(MsgGetTopScores(TopScoresPeriod.HOUR, 50))
        val top = a.next(MsgTopScoresList::class.java).entries.filter { it.gameId == gameId }
        assertEquals(listOf(a.login to 500, b.login to 200), top.map { it.playerId to it.score })
        assertEquals(listOf(true, false), top.map { it.valid })
        assertEquals(ended[a.login]!!.playerName, top[0].playerName)
        a.send(MsgGetBestPlayers(10, 0))
        val best = a.next(MsgBestPlayersList::class.java)
        assertTrue(best.offset == 0 && best.total >= 2 && best.entries.isNotEmpty() && best.entries[0].rank == 1, "${best.entries}")
        a.send(MsgGetServerStats())
        assertTrue(a.next(MsgServerStats::class.java).gamesToday >= 1)
    }
}
