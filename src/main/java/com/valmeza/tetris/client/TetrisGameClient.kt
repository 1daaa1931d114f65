package com.valmeza.tetris.client

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.service.AThreadFactory
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgGameEnded
import com.valmeza.tetris.messages.MsgGameStandings
import com.valmeza.tetris.messages.MsgGameStarted
import com.valmeza.tetris.messages.MsgNextFigures
import com.valmeza.tetris.messages.MsgPlayerStatus
import com.valmeza.tetris.messages.PlayerStanding
import com.valmeza.tetris.ui.TetrisUI

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Client-side Kotlin service for interacting with Tetris game networking.
 * This class handles receiving and processing game events in the client.
 */
class TetrisGameClient(
    private val natsClient: NatsClient,
    private val qnamer: QNamer,
    val playerId: String,
    val gameId: UUID,
    private val tetrisUI: TetrisUI,
    private val updateIntervalSeconds: Int = 1,
    private val gameStartCallback: Consumer<Long>
) {
    private val log: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Each standings message clears and refills this map, so a reader may briefly see it empty or
     * partly filled.
     */
    private val playerStandings = ConcurrentHashMap<String, PlayerStanding>()
    var bestScore = 0
        private set

    // Player status update vars
    @Volatile
    private var currentScore = 0
    @Volatile
    private var stillInGame = true

    // Glass height for multiplayer sync
    @Volatile
    private var currentGlassHeight = 0

    private val gameStandingsCallbacks = mutableListOf<Consumer<Map<String, PlayerStanding>>>()

    private val gameEndedCallbacks = mutableListOf<Consumer<List<PlayerStanding>>>()
    /**
     * handleMessage writes lastInboundMs before hasReceivedAny. A reader that sees the flag as
     * true therefore also sees a real timestamp.
     */
    @Volatile private var lastInboundMs: Long = 0L
    @Volatile private var hasReceivedAny: Boolean = false
    @Volatile private var gameStartFired: Boolean = false

    // Scheduler for periodic status updates
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1, AThreadFactory("client.scheduler"))

    /**
     * Status sending starts right after the handler is registered. The first status goes out at
     * once, with no initial delay.
     */
    fun subscribeToGameEvents() {
        // Subscribe to all game messages in one call
        tetrisUI.tetrisClient.subscribeAppEvents { msg: MsgBaseTetris -> handleMessage(msg) }

        // Start periodic player status updates
        startStatusUpdates()
    }

    /**
     * Routes incoming messages to appropriate handlers based on type.
     */
    private fun handleMessage(message: MsgBaseTetris) {
        log.debug("handleMessage: ${message::class.simpleName}")
        lastInboundMs = System.currentTimeMillis()
        hasReceivedAny = true
        when(message) {
            is MsgGameStarted -> handleGameStarted(message)
            is MsgGameStandings -> handleGameStandings(message)
            is MsgGameEnded -> handleGameEnded(message)
            is MsgNextFigures -> handleGameNextFigures(message)
            else -> log.warn("Unknown message type received: ${message::class.simpleName}")
        }
    }

    /**
     * Figures are not consumed here, only logged.
     */
    private fun handleGameNextFigures(message: MsgNextFigures) {
        // message should be handled with figure provider
        log.debug("message should be handled with figure provider")
    }

    /**
     * Notifies the callback that the game has started and passes the generator seed.
     * Guarded by gameStartFired so the callback fires at most once even if
     * duplicate MsgGameStarted messages arrive.
     */
    private fun handleGameStarted(msg: MsgGameStarted) {
        log.info("Game started: ${msg.gameId}")

        if (gameStartFired) {
            log.warn("Ignoring duplicate MsgGameStarted for gameId={} — startPlaying already fired", msg.gameId)
            return
        }
        gameStartFired = true
        gameStartCallback.accept(msg.gameSettings.generatorSeed)
    }

    /**
     * Starts sending periodic player status updates to the server
     */
    private fun startStatusUpdates() {
        // The period must be positive or scheduling throws. A send that throws is logged and the
        // next run sends again, as the executor would cancel all later runs on an exception. Each
        // run reads the latest values set through the update* methods.
        scheduler.scheduleAtFixedRate({
            try {
                sendPlayerStatus(currentScore, stillInGame, currentGlassHeight)
            } catch (e: Exception) {
                log.warn("Sending player status failed", e)
            }
        }, 0, updateIntervalSeconds.toLong(), TimeUnit.SECONDS)
    }

    fun updateGlassHeight(height: Int) {
        currentGlassHeight = height
    }

    /**
     * Shutdown lets a running send finish and cancels later ones. Calling it again, e.g. from
     * disconnect after the game ended, has no further effect. The executor cannot be restarted, so
     * a later subscribeToGameEvents is rejected.
     */
    fun stopStatusUpdates() {
        log.info("stopStatusUpdates")
        scheduler.shutdown()
    }

    fun updateScore(score: Int) {
        currentScore = score
    }

    fun updateGameStatus(inGame: Boolean) {
        stillInGame = inGame
    }

    fun sendPlayerStatus(score: Int, stillInGame: Boolean, glassHeight: Int = 0) {
        val status = MsgPlayerStatus(
            gameId,
            playerId, score,
            stillInGame,
            glassHeight
        )
        val qname = qnamer.clientSend2App()
        log.debug("Sending player status to queue: $qname, scores: {}", score)
        natsClient.publish(qname, status)
    }

    /**
     * Handles periodic standings updates.
     * Simply updates the local cache and notifies UI - no game logic.
     */
    private fun handleGameStandings(msg: MsgGameStandings) {
        log.debug("Game standings update for game: {}", msg.gameId)
        // Standings for any other game are dropped and do not touch the cache.
        if (gameId != msg.gameId) {
            log.error("Game id mismatch. Expected: $gameId, Received: ${msg.gameId}")
            return
        }

        // Update the standings cache
        playerStandings.clear()
        playerStandings.putAll(msg.standings)
        bestScore = msg.bestScore

        // Notify UI subscribers on the render thread — callbacks may do jME/GL work
        // which is only legal there.
        tetrisUI.enqueue {
            // Callbacks get the live map, not a snapshot. By the time the render thread runs this,
            // it may already hold a newer update.
            gameStandingsCallbacks.forEach { it.accept(playerStandings) }
        }
    }

    /**
     * Handles game end message.
     * Notifies callbacks with final standings. Every MsgGameEnded is passed on: the game state
     * drops duplicates and ones that come too early, and stops the status updates when it takes
     * one, so a dropped early message does not block a later one.
     */
    private fun handleGameEnded(msg: MsgGameEnded) {
        log.info("Game ended: ${msg.gameId}, gameEndedCallbacks: {}", gameEndedCallbacks.size)

        // Notify UI subscribers with final standings on the render thread
        tetrisUI.enqueue {
            gameEndedCallbacks.forEach { it.accept(msg.finalStandings) }
        }
    }

    fun onGameStandingsUpdate(callback: Consumer<Map<String, PlayerStanding>>) {
        gameStandingsCallbacks.add(callback)
    }

    fun onGameEnded(callback: Consumer<List<PlayerStanding>>) {
        gameEndedCallbacks.add(callback)
    }

    /**
     * Returns the live map. Callers see later updates and clears.
     */
    fun getPlayerStandings(): Map<String, PlayerStanding> = playerStandings

    /**
     * Milliseconds since the last inbound server message was handled. Returns Long.MAX_VALUE
     * if no message has been received yet.
     */
    fun msSinceLastInbound(): Long {
        // Long.MAX_VALUE makes a client that has never heard from the server look maximally stale
        // to any timeout check.
        if (!hasReceivedAny) return Long.MAX_VALUE
        return System.currentTimeMillis() - lastInboundMs
    }

    /**
     * Whether at least one inbound server message has been handled.
     */
    fun hasReceivedAnyServerMessage(): Boolean = hasReceivedAny

    fun disconnect() {
        // Stop status update scheduler
        stopStatusUpdates()
        log.info("Tetris Game Client disconnected")
    }
}
