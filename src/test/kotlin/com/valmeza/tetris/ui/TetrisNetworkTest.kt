package com.valmeza.tetris.ui

import com.jme3.app.LegacyApplication
import com.jme3.audio.AudioRenderer
import com.simsilica.lemur.Button
import com.simsilica.lemur.Label
import com.simsilica.lemur.TextField
import com.valmeza.app.ui.FontSettings
import com.valmeza.app.ui.JmeAppSettings
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.platform.BrowserOpener
import com.valmeza.common.platform.DesktopClipboard
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.DefTetrisDesktopLocalStore
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.tetris.client.PlayerColorService
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.client.TetrisClient.ConnectionState.CONNECTED
import com.valmeza.tetris.client.TetrisGameClient
import com.valmeza.tetris.messages.MsgBestPlayersList
import com.valmeza.tetris.messages.MsgServerStats
import com.valmeza.tetris.messages.TopScoreEntry
import com.valmeza.tetris.messages.TopScoresPeriod
import com.valmeza.tetris.ui.states.TetrisNetworkCreateGameState
import com.valmeza.tetris.ui.states.TetrisNetworkGameOverState
import com.valmeza.tetris.ui.states.TetrisNetworkGameState
import com.valmeza.tetris.ui.states.TetrisNetworkHistoryReplayState
import com.valmeza.tetris.ui.states.TetrisNetworkLobbyState
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_LANGUAGE_KEY
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_NET_AT_START_KEY
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.BiFunction
import java.util.function.Consumer

/**
 * Network play (N1-N13) on the game as TetrisMain builds it, on jME's null context as in TetrisUITest, against the
 * servers of `stubs/run`. The player clicks the screens; the other player is a second TetrisClient of the same app
 * with a store of its own, called the way the screens call theirs.
 */
class TetrisNetworkTest : AppTestBase() {

    private val msgs get() = app.msgs
    private val others = mutableListOf<TetrisClient>()

    @BeforeEach
    fun newPlayer() {
        File(System.getProperty("user.home"), ".tetris/$STORE").delete()
    }

    @AfterEach
    fun stop() {
        others.forEach { it.disconnect() }
    }

    /** Starts the app on its store (the player's login stays in it across restarts). */
    private fun start(netAtStart: Boolean) {
        val store = DefTetrisDesktopLocalStore(STORE).apply { load() }
        store.put(SETTINGS_NET_AT_START_KEY, netAtStart)
        store.put(SETTINGS_LANGUAGE_KEY, "en")
        store.save()
        val jas = JmeAppSettings(
            DesktopClipboard(), object : BrowserOpener { override fun open(url: String) {} }, Consumer { }, store, "test",
            FontSettings("fonts/west/west.fnt", "fonts/east/east3.fnt")
        )
        // No sound on the null context: a silent renderer takes the clicks of the landing figures.
        startApp(jas) { app ->
            LegacyApplication::class.java.getDeclaredField("audioRenderer").apply { isAccessible = true }.set(app,
                Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AudioRenderer::class.java)) { _, m, _ -> if (m.returnType == java.lang.Float.TYPE) 0f else null })
        }
    }

    private fun otherPlayer() = TetrisClient(TestLocalStore(), app, app.msgs).also { assertTrue(it.connect()); others += it }

    /** Texts shown; on the render thread. */
    private fun texts() = shown<Label>().map { it.text.trim() }

    private fun textShown(what: String, check: (String) -> Boolean) = awaitOnApp(what) { texts().firstOrNull(check) }

    private fun click(text: String) = click(text) { it == text }

    private fun click(what: String, check: (String) -> Boolean) {
        val button = awaitOnApp("button $what") { shown<Button>().firstOrNull { check(it.text.trim()) } }
        onApp { button.click() }
    }

    /** What a client call hands its callback, on whatever thread it does so. */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val reply = LinkedBlockingQueue<List<T>>()
        call { reply.add(listOf(it)) }
        return reply.poll(10, TimeUnit.SECONDS)?.get(0) ?: throw AssertionError("no answer")
    }

    /** From the network menu: creates a game, has the other player join it and waits until the lobby shows both. */
    private fun createAndJoin(other: TetrisClient): GameLobby {
        click(msgs.createGame)
        awaitOnApp("create screen") { ready(TetrisNetworkCreateGameState::class.java) }
        click(msgs.createGame)
        val lobby = awaitOnApp("lobby") { ready(TetrisNetworkLobbyState::class.java)?.let { app.tetrisClient.currentLobbyGame() } }
        assertTrue(answer<List<GameLobby>> { other.getLobbies(Consumer(it)) }.any { it.id == lobby.id }, "listed")
        other.joinLobby(lobby.id)
        textShown("two players") { it == "${msgs.players}: 2/${lobby.maxPlayers}" }
        assertEquals(1, onApp { texts().count { it == msgs.gameLobby } }, "one lobby screen")
        return lobby
    }

    @Test
    fun connectsAtStartSetsItsNameCreatesIsJoinedComesBackAfterARestartAndStarts() {
        start(netAtStart = true)
        val client = app.tetrisClient
        // N1: connected at start, the banner counts the games waiting; the network menu counts today's games.
        textShown("banner") { client.connectionState == CONNECTED && it == client.currentLobbies.size.let { n -> if (n == 0) msgs.noGamesToJoin else String.format(msgs.gamesWaiting, n) } }
        click(msgs.networkGame)
        textShown("games today") { it.startsWith(msgs.gamesToday.substringBefore("%")) }

        // N2: the name set here is the one others get.
        click(msgs.setName)
        textShown("current name") { it.startsWith("${msgs.currentName}: ") && !it.endsWith("\u2026") }
        onApp { shown<TextField>().single().text = "Tess Net" }
        click(msgs.save)
        textShown("network menu") { it == msgs.createGame }
        val other = otherPlayer()
        assertEquals("Tess Net", answer<String> { other.getPlayerNameById(client.playerId, false, it) })

        // N3-N5: both players in the lobby, by name, in their colours, without ratings yet; the master may start.
        createAndJoin(other)
        val otherName = answer<String> { other.getCurrentPlayerName(it) }
        textShown("own row") { it == "\u2605 ${msgs.me} (Tess Net) (????)" }
        val row = awaitOnApp("other row") { shown<Label>().firstOrNull { it.text == "$otherName (????)" } }
        for (id in listOf(client.playerId, other.playerId)) assertTrue(client.getPlayerColorById(id) != null, "colour of $id")
        assertEquals(PlayerColorService.getColorByName(client.getPlayerColorById(other.playerId)), onApp { row.color })
        textShown("start button") { it == msgs.startGame }

        // N13: restarted, the player is back in the lobby.
        stopApp()
        start(netAtStart = true)
        awaitOnApp("own lobby from the server") { app.tetrisClient.takeIf { it.connected }?.currentLobbyGame() }
        click(msgs.networkGame)
        textShown("back in the lobby") { ready(TetrisNetworkLobbyState::class.java) != null && it == "$otherName (????)" }
        click(msgs.startGame)
        awaitOnApp("game") { ready(TetrisNetworkGameState::class.java) }
    }

    @Test
    fun playsToTheEndThenFindsTheMatchInHistoryAndItsReplayTopScoresBestPlayersAndStats() {
        start(netAtStart = false)
        val client = app.tetrisClient
        click(msgs.networkGame)
        val other = otherPlayer()
        val lobby = createAndJoin(other)
        val otherName = answer<String> { other.getCurrentPlayerName(it) }
        click(msgs.startGame)
        val game = awaitOnApp("game") { ready(TetrisNetworkGameState::class.java) }

        // N6: the other's standing and stack height, and no connection-lost mark while the server speaks.
        val otherGame = awaitOnApp("other's game client") { other.getGameClient() }
        otherGame.sendPlayerStatus(1, true, 7)
        textShown("other's standing") { it == "${client.getPlayerShortNameById(other.playerId)}: 1" }
        assertEquals(7 - 0.125f, onApp { game.glassNode.getChild("opp-height-${other.playerId}")?.localTranslation?.y })
        // The mark goes in the frame after the first standings, which a check right after them can precede.
        awaitOnApp("no connection-lost mark") { (msgs.connectionLost !in texts()).takeIf { it } }

        // Both top out; the glass is set a minute back, as the game drops an end that comes sooner.
        otherGame.sendPlayerStatus(1, false, 20)
        repeat(60) { onApp { if (!game.glass.isFinished()) listOf(true, false).forEach { game.dispatchGameAction("Down_Hard", it) } } }
        assertTrue(onApp { game.glass.isFinished() }, "topped out")
        onApp { game.glass.startTime -= 60_000 }

        // N7: places and rating changes.
        awaitOnApp("game over") { ready(TetrisNetworkGameOverState::class.java) }
        val mine = textShown("own place") { it.startsWith("\uD83C\uDFC6 1. ${msgs.me} (") && it.contains(" | ${msgs.rating}: 15") && it.endsWith(")") }
        assertTrue(mine.contains("(+"), mine)
        textShown("other's place") { it.startsWith("2. $otherName: 1 | ${msgs.rating}: 14") && it.contains("(-") }
        textShown("congratulation") { it == "\u2605 ${msgs.congratulationsWinner} \u2605" }
        val score = mine.substringAfter("): ").substringBefore(" |").toInt()

        // N8, N9: the match in the history, its details and the own replay.
        click(msgs.mainMenu)
        click(msgs.networkGame)
        click(msgs.matchHistory)
        click("match") { it.contains(" $score ${msgs.pts}  +") }
        textShown("other's result") { it.contains("$otherName - 1 ${msgs.pts} (-") }
        click("own result") { it.contains("${msgs.me} (") && it.contains(" - $score ${msgs.pts} (+") }
        awaitOnApp("replay") { ready(TetrisNetworkHistoryReplayState::class.java) }

        // N10, N11 and the games today, as their screens ask for them.
        for (period in listOf(TopScoresPeriod.HOUR, TopScoresPeriod.DAY)) {
            val top = answer<List<TopScoreEntry>> { client.getTopScores(period, 50, it) }
            assertTrue(top.any { it.gameId == lobby.id && it.playerId == client.playerId && it.score == score }, "$period: $top")
        }
        val total = answer<MsgBestPlayersList> { client.getBestPlayers(10, 0, it) }.total
        val best = (0 until total step 10).flatMap { offset -> answer<MsgBestPlayersList> { client.getBestPlayers(10, offset, it) }.entries }
        val ranked = best.filter { it.userId in listOf(client.playerId, other.playerId) }
        assertEquals(listOf(client.playerId, other.playerId), ranked.map { it.userId })
        assertTrue(ranked[0].rating > ranked[1].rating)
        assertTrue(answer<MsgServerStats> { client.getServerStats(it) }.gamesToday >= 1)
    }

    @Test
    fun becomesFriendsByInviteCodeAndUnfriends() {
        start(netAtStart = false)
        click(msgs.networkGame)
        val other = otherPlayer()
        val otherName = answer<String> { other.getCurrentPlayerName(it) }
        click(msgs.friends)
        click(msgs.inviteFriend)
        val code = textShown("invite code") { it.matches(Regex("[A-Z0-9]{6}")) }
        assertEquals(true, answer<Boolean> { done -> other.acceptFriendInvite(code) { ok, _ -> done(ok) } })

        click(msgs.back)
        click(msgs.back)
        click(msgs.friends)
        textShown("friend") { it == otherName }
        click("X")
        click(msgs.yes)
        textShown("no friends") { it == msgs.noFriends }
        assertEquals(emptyList<String>(), answer<List<String>?> { done -> other.listFriends { friends, _ -> done(friends) } })
    }

    @Test
    fun keepsSendingItsStatusAfterOneSendFails() {
        start(netAtStart = false)
        // The first status fails as on a dropped connection; the later ones go through.
        val sends = AtomicInteger()
        val nats = NatsClient(BiFunction { mapper, msg -> if (sends.incrementAndGet() == 1) throw IOException("connection lost") else mapper.writeValueAsBytes(msg) })
        assertTrue(nats.connect(AppEnvSettings().NATS_SERVER_URL))
        val game = TetrisGameClient(nats, QNamer("tetris", "status-test"), "status-test", UUID.randomUUID(), app, gameStartCallback = Consumer { })
        try {
            game.subscribeToGameEvents()
            val until = System.currentTimeMillis() + 5_000
            while (sends.get() < 3 && System.currentTimeMillis() < until) Thread.sleep(50)
            assertTrue(sends.get() >= 3, "statuses sent: ${sends.get()}")
        } finally {
            game.disconnect()
            nats.disconnect()
        }
    }

    companion object {
        const val STORE = "settings_net.json"
    }
}
