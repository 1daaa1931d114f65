/*
 * Plays one lobby round with two clients against a TGameLobbyServer that takes exactly two
 * players: player1 creates a lobby, player2 joins it, and player1 starts the game. Each step is
 * confirmed by events that both players receive. Events are collected per player and awaited by
 * name, and errors are kept apart so that a missing event reports them.
 */
package example.tgame

import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.games.lobby.GameLobby
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Needs the auth stand-in and nats-server (stubs/run). Plays TGameLobbyExample's steps on a fresh app
 * name, so no other lobby server answers.
 */
class TGameLobbyExampleTest {

    /** Records (event, lobby) of one player. */
    class Events : TGameLobbyClientListener {
        val queue = LinkedBlockingQueue<Pair<String, GameLobby>>()
        /**
         * Errors do not fail the test by themselves; they appear only in the message of a failed
         * wait.
         */
        val errors = LinkedBlockingQueue<String>()
        override fun onLobbyCreated(lobby: GameLobby) { queue.add("created" to lobby) }
        override fun onLobbyJoined(lobby: GameLobby) { queue.add("joined" to lobby) }
        override fun onLobbyLeft(lobby: GameLobby) {}
        override fun onGameStarted(lobby: GameLobby) { queue.add("started" to lobby) }
        override fun onLobbiesList(lobbies: List<GameLobby>) {}
        override fun onError(message: String) { errors.add(message) }

        /**
         * Non-matching events are discarded, so each player's events must be awaited in the order
         * they arrive: waiting for player2's joined before its created would throw created away.
         */
        fun next(name: String): GameLobby {
            while (true) {
                val (n, v) = queue.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name, errors: $errors")
                if (n == name) return v
            }
        }
    }

    @Test
    fun player2JoinsTheLobbyOfPlayer1AndBothSeeTheGameStart() {
        val auth = AppEnvSettings.instance.AUTH_SERVER_URL
        val app = "tgame" + UUID.randomUUID().toString().take(8)
        // With minPlayers and maxPlayers both 2, the lobby becomes startable exactly when player2
        // joins, which the canStart check below relies on.
        val server = TGameLobbyServer(auth, authApp = app, minPlayers = 2, maxPlayers = 2)
        val players = listOf(TGameLobbyClient("player1", auth, authApp = app), TGameLobbyClient("player2", auth, authApp = app))
        val events = listOf(Events(), Events())
        try {
            assertTrue(server.start())
            players.forEachIndexed { i, p -> assertTrue(p.start(events[i])) }
            players[0].createLobby(mapOf("gameType" to "tgame"))
            val lobby = events[0].next("created")
            assertEquals(lobby.id, events[1].next("created").id) // player2 learns of it by the broadcast
            players[1].joinLobby(lobby.id)
            val joined = events[0].next("joined")
            assertEquals(lobby.id, joined.id)
            // joined is the lobby as player1 sees it after the join, so it already counts both
            // players.
            assertTrue(joined.canStart())
            assertEquals(lobby.id, events[1].next("joined").id)
            players[0].startGame(lobby.id)
            assertEquals(lobby.id, events[0].next("started").id)
            assertEquals(lobby.id, events[1].next("started").id) // fires only for player2's own lobby
        } finally {
            // The players stop before the server, in the reverse of start order.
            players.forEach { it.stop() }
            server.stop()
        }
    }
}
