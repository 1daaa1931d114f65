// Stand-in for the tetris game server, which is not in the code: a plain in-memory server on NATS. It learns of
// games from the lobby's GameStarted broadcast, sends standings every second, ends a game when its time is over or
// every player is out (final standings, result submitted to the rating server, rating changes in MsgGameEnded),
// keeps the replays and answers server stats, top scores, best players and match replays. Nothing is persisted.
package com.valmeza.stubs

import com.valmeza.common.auth2.AuthServerClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.TestLocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.messages.LobbyMessage
import com.valmeza.games.rating.client.RatingServerClient
import com.valmeza.games.rating.dto.PlayerResultDto
import com.valmeza.games.rating.dto.request.SubmitGameResultRequest
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.messages.BestPlayerEntry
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
import com.valmeza.tetris.messages.PlayerStanding
import com.valmeza.tetris.messages.TopScoreEntry
import com.valmeza.tetris.messages.TopScoresPeriod
import com.valmeza.tetris.replay.ReplaySerializer
import org.slf4j.LoggerFactory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.math.roundToInt

class TetrisGameServerStub(private val env: AppEnvSettings = AppEnvSettings()) {
    private val log = LoggerFactory.getLogger(TetrisGameServerStub::class.java)
    private val qnamer = QNamer(GAME, "server")
    private val natsClient = NatsClient()
    private val ratingClient = RatingServerClient(env.RATING_SERVER_URL)
    private lateinit var authClient: AuthServerClient
    private val games = ConcurrentHashMap<UUID, Game>()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()

    private class Game(val id: UUID, val players: List<String>, val durationMs: Long, val startedAt: Long) {
        val names = ConcurrentHashMap<String, String>()
        val ratings = ConcurrentHashMap<String, Int>()
        val statuses = ConcurrentHashMap<String, MsgPlayerStatus>()
        val replays = ConcurrentHashMap<String, ByteArray>()
        val validity = ConcurrentHashMap<String, Boolean>()
        @Volatile var endedAt = 0L
        @Volatile var finalStandings: List<PlayerStanding>? = null
        @Volatile var closed = false
    }

    fun start() {
        authClient = AuthServerClient(TestLocalStore(), env.APP_ACCOUNTS_SERVER, env.AUTH_SERVER_URL, GAME)
        val auth = authClient.getAuthData()
        check(natsClient.connectSecure(env.NATS_SERVER_URL, auth.jwt, auth.nkeySeed)) { "tetris game server: no NATS" }
        natsClient.subscribe(qnamer.clientListenLobbyAll(), MsgConverter.converter(LobbyMessage::class.java)) { _, msg ->
            if (msg is LobbyMessage.GameStarted) guard { onGameStarted(msg.lobby) }
        }
        natsClient.subscribe(qnamer.serverListenAppMask(), MsgConverter.converter(MsgBaseTetris::class.java)) { subject, msg ->
            guard { onMessage(subject.clientId(), msg) }
        }
        scheduler.scheduleAtFixedRate({ guard { tick() } }, 1, 1, TimeUnit.SECONDS)
        log.info("tetris game server stand-in listens on {}", qnamer.serverListenAppMask())
    }

    /** The game is kept at once, so the first statuses count; names and ratings follow. */
    private fun onGameStarted(lobby: GameLobby) {
        val minutes = AppConstants.extractGameSettings(lobby).gameDurationMinutes
        val g = Game(lobby.id, lobby.players.distinct(), minutes * 60_000L, System.currentTimeMillis())
        games[g.id] = g
        runCatching { ratingClient.getMultiplePlayers(GAME, g.players).ratings }.getOrDefault(emptyList())
            .forEach { g.ratings[it.userId] = it.rating.roundToInt() }
        g.players.forEach { p -> g.names[p] = runCatching { authClient.getUserName(p, GAME, "en").theName() }.getOrDefault(p) }
        log.info("game {} started: {} for {} min", g.id, g.names.values, minutes)
    }

    private fun onMessage(sender: String, msg: MsgBaseTetris) {
        when (msg) {
            is MsgPlayerStatus -> games[msg.gameId]?.takeIf { sender in it.players }?.statuses?.put(sender, msg)
            is MsgPlayerReplay -> games[msg.gameId]?.takeIf { sender in it.players }?.let { g ->
                g.replays[sender] = msg.replayBytes
                g.validity[sender] = replayScore(msg.replayBytes) == g.statuses[sender]?.score?.toLong()
            }
            is MsgGetServerStats -> reply(sender, MsgServerStats(games.values.count {
                Instant.ofEpochMilli(it.startedAt).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()
            }))
            is MsgGetTopScores -> reply(sender, MsgTopScoresList(msg.period, topScores(msg.period, msg.limit)))
            is MsgGetBestPlayers -> {
                val top = ratingClient.getTopPlayers(GAME, msg.limit, msg.offset)
                val entries = top.players.map { BestPlayerEntry(it.userId, it.rank, it.rating.roundToInt(), it.gamesPlayed) }
                reply(sender, MsgBestPlayersList(entries, top.total, msg.offset))
            }
            is MsgGetMatchReplays -> {
                val g = games[msg.gameId]
                reply(sender, MsgMatchReplays(msg.gameId, g?.replays?.toMap() ?: emptyMap(), g?.validity?.toMap() ?: emptyMap()))
            }
            else -> log.info("ignored {} from {}", msg::class.simpleName, sender)
        }
    }

    /**
     * Standings every second while a game runs; after its end, MsgGameEnded every second until every replay has come
     * or a minute has passed since the end (counted from 60 s of play at the earliest, as the client drops earlier ones).
     */
    private fun tick() {
        val now = System.currentTimeMillis()
        for (g in games.values.filter { !it.closed }) {
            if (g.finalStandings == null) {
                val allOut = g.players.all { g.statuses[it]?.stillInGame == false }
                if (!allOut && now - g.startedAt < g.durationMs + GRACE_MS) {
                    send(g, MsgGameStandings(g.id, standings(g).associateBy { it.playerId }, g.statuses.values.maxOfOrNull { it.score } ?: 0))
                    continue
                }
                endGame(g, now)
            }
            if (g.replays.keys.containsAll(g.players) || now > maxOf(g.endedAt, g.startedAt + 60_000) + 60_000) g.closed = true
            else send(g, MsgGameEnded(g.id, g.finalStandings!!))
        }
    }

    /** Position 1 for the best score; equal scores share a position. */
    private fun standings(g: Game): List<PlayerStanding> = g.players.map { p ->
        val s = g.statuses[p]
        val score = s?.score ?: 0
        val position = 1 + g.players.count { (g.statuses[it]?.score ?: 0) > score }
        PlayerStanding(p, g.names[p] ?: p, score, position, s?.stillInGame ?: true, g.ratings[p] ?: 0, 0, s?.glassHeight ?: 0)
    }

    private fun endGame(g: Game, now: Long) {
        val standings = standings(g)
        val request = SubmitGameResultRequest(g.id.toString(), Instant.ofEpochMilli(now), standings.map { PlayerResultDto(it.playerId, it.position, it.score) })
        val updated = runCatching { ratingClient.submitGameResult(GAME, request).updatedRatings.associateBy { it.userId } }
            .onFailure { log.error("rating result of game {} not submitted", g.id, it) }.getOrDefault(emptyMap())
        g.endedAt = now
        g.finalStandings = standings.map { s ->
            updated[s.playerId]?.let { s.copy(rating = it.newRating.roundToInt(), ratingChange = it.change.roundToInt()) } ?: s
        }
        log.info("game {} ended: {}", g.id, g.finalStandings)
    }

    private fun topScores(period: TopScoresPeriod, limit: Int): List<TopScoreEntry> {
        val since = System.currentTimeMillis() - when (period) {
            TopScoresPeriod.HOUR -> TimeUnit.HOURS.toMillis(1)
            TopScoresPeriod.DAY -> TimeUnit.DAYS.toMillis(1)
            TopScoresPeriod.WEEK -> TimeUnit.DAYS.toMillis(7)
            TopScoresPeriod.MONTH -> TimeUnit.DAYS.toMillis(30)
        }
        return games.values.filter { it.finalStandings != null && it.endedAt >= since }
            .flatMap { g -> g.finalStandings!!.map { TopScoreEntry(it.playerId, it.playerName, it.score, g.id, g.endedAt, g.validity[it.playerId] ?: true) } }
            .sortedByDescending { it.score }.take(limit)
    }

    /** Final score of a replay as the client sends it (gzip of the ReplaySerializer JSON); null if unreadable. */
    private fun replayScore(bytes: ByteArray): Long? = runCatching {
        ReplaySerializer().deserialize(GZIPInputStream(bytes.inputStream()).readBytes().toString(Charsets.UTF_8)).finalScore
    }.getOrNull()

    private fun send(g: Game, msg: MsgBaseTetris) = g.players.forEach { natsClient.publish(qnamer.serverSendApp(it), msg) }

    private fun reply(clientId: String, msg: MsgBaseTetris) = natsClient.publish(qnamer.serverSendApp(clientId), msg)

    /** A throw would end the NATS reader thread or the scheduler, so it is only logged. */
    private fun guard(work: () -> Unit) {
        try {
            work()
        } catch (e: Exception) {
            log.error("tetris game server stand-in", e)
        }
    }

    companion object {
        const val GAME = "tetris"
        /** Time after the game's duration before it ends, for the clients' glasses that start a little later. */
        const val GRACE_MS = 5_000L
    }
}
