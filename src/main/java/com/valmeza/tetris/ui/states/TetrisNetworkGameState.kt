package com.valmeza.tetris.ui.states

import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.client.ColorService
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.client.TetrisGameClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.messages.PlayerStanding
import com.valmeza.tetris.replay.ReplayRecorder
import com.valmeza.tetris.replay.ReplaySerializer
import com.valmeza.tetris.ui.helpers.outlineForReadability
import com.jme3.app.Application
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.shape.Quad
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.GZIPOutputStream
import org.slf4j.LoggerFactory

/**
 * Game state for network multiplayer gameplay.
 * Extends TetrisGameStateBase with competitive multiplayer features:
 * - Real-time standings display
 * - Opponent glass height indicators
 * - Score and glass height reporting to the server
 * - Disconnect warning overlay
 */
class TetrisNetworkGameState(
    settings: TetrisGameSettings,
    private val tetrisClient: TetrisClient,
    private val gameId: UUID
) : TetrisGameStateBase(settings) {
    
    override fun isNetworkGame() = true
    private val log = LoggerFactory.getLogger(TetrisNetworkGameState::class.java)
    // Multiplayer-specific components
    private lateinit var gameClient: TetrisGameClient
    private lateinit var standingsWindow: Container
    private lateinit var playerLabels: MutableMap<String, Label>
    private var standingsWindowPositioned = false
    // Thin height-indicator bars for each opponent, keyed by player id
    private val heightTicks = mutableMapOf<String, Geometry>()
    
    companion object {
        const val STANDINGS_WINDOW = "standings_window"
        const val DISCONNECT_OVERLAY = "disconnect_overlay"
        private const val MAX_NAME_LENGTH = 22  // Max characters for player names in standings
        private const val DISCONNECT_THRESHOLD_MS = 5000L  // show warning after 5s of silence
        private const val MIN_GAME_SECONDS_BEFORE_END = 60L  // ignore MsgGameEnded arriving before this many seconds of play
    }

    private var disconnectOverlay: Container? = null
    
    override fun initialize(app: Application) {
        super.initialize(app)
    }
    
    override fun initFiguresAndGlass() {
        val figures = DefGlassSizes.loadFigures(settings.useNonStandardFigures)
        initGlass(figures)
    }
    
    private fun initGameClient() {
        gameClient = tetrisClient.getGameClient()!!
    }
    
    override fun onEnable() {
        // initGlass hands replayRecorder to initGlassBase, so the recorder must be assigned before
        // anything that builds the glass runs.
        val recorder = ReplayRecorder()
        recorder.startRecording(settings)
        replayRecorder = recorder
        super.onEnable()
        // Throws if tetrisClient has no gameClient yet; it must come after super.onEnable and
        // before registerCallbacks.
        initGameClient()
        initNetworkUI()
        registerCallbacks()
    }
    
    private fun initNetworkUI() {
        val width = tetris.camera.width.toFloat()

        val standingsWidth = width / 4f

        standingsWindow = win(STANDINGS_WINDOW)
        standingsWindow.preferredSize = Vector3f(standingsWidth, tetris.camera.height / 3f, 1.0f)
        // Lemur containers hang down from their translation, so y = camera height pins the window
        // to the top edge at the right quarter.
        standingsWindow.setLocalTranslation(width - standingsWidth, tetris.camera.height.toFloat(), 0f)
        playerLabels = mutableMapOf()

        guiNode.attachChild(standingsWindow)
    }
    
    private fun registerCallbacks() {
        gameClient.onGameStandingsUpdate { standings ->
            updateStandings(standings)
        }
        
        gameClient.onGameEnded { finalStandings ->
            // Ignore duplicate MsgGameEnded
            if (finishedGames.contains(gameId)) {
                log.info("already finished game: $gameId, skip")
                return@onGameEnded
            }

            // Guard: ignore MsgGameEnded if we haven't been playing long enough.
            val elapsedSec: Long = try {
                // A startTime of 0 means play has not started, and an uninitialized glass throws;
                // both yield Long.MAX_VALUE so the guard below never blocks the message in those
                // cases.
                if (glass.startTime > 0) (System.currentTimeMillis() - glass.startTime) / 1000
                else Long.MAX_VALUE  // startTime not yet set
            } catch (e: UninitializedPropertyAccessException) {
                Long.MAX_VALUE
            }
            // Only elapsed times from 0 to 59 seconds are ignored. For example, a start 30s ago
            // gives 30 and the message is dropped, while Long.MAX_VALUE or a negative value from a
            // clock step back lets it through.
            if (elapsedSec in 0 until MIN_GAME_SECONDS_BEFORE_END) {
                log.warn("Ignoring MsgGameEnded for gameId={} — only {}s into the game (threshold {}s)",
                    gameId, elapsedSec, MIN_GAME_SECONDS_BEFORE_END)
                return@onGameEnded
            }

            // Recorded only after both guards pass, so a message dropped as too early does not
            // block a later genuine one.
            finishedGames.add(gameId)
            gameClient.stopStatusUpdates()

            log.info("Game ended with final standings: $finalStandings")
            // The replay is submitted before the state switch. submitReplayIfAny clears
            // replayRecorder even on failure, so each recording is sent at most once.
            submitReplayIfAny()
            showGameOverWithStandings(finalStandings)
        }
        
        gameClient.subscribeToGameEvents()
    }
    
    /**
     * Calculates the display text with dynamic font scaling for long names.
     * Returns a pair of (displayText, fontSize).
     * Strategy: progressively reduce font size as text length increases.
     */
    private fun fitDisplayTextWithFontSize(name: String, score: Int, baseFontSize: Float): Pair<String, Float> {
        // The name is truncated and the score suffix never is. For example, "Alice" with 1200
        // gives "Alice: 1200" (11 chars) at base size, and a 22-char name with score 100 gives 27
        // chars at 0.7 of the base size.
        val scoreSuffix = ": $score"
        // Start by truncating to max length if needed
        val truncatedName = if (name.length > MAX_NAME_LENGTH) {
            name.take(MAX_NAME_LENGTH)
        } else {
            name
        }
        
        val displayText = "$truncatedName$scoreSuffix"
        
        // Dynamically reduce font size based on character count
        val fontSize = when {
            displayText.length <= 12 -> baseFontSize
            displayText.length <= 16 -> baseFontSize * 0.9f
            displayText.length <= 20 -> baseFontSize * 0.8f
            else -> baseFontSize * 0.7f
        }
        
        return Pair(displayText, fontSize)
    }
    
    /**
     * Updates the standings panel with current player scores.
     * Displays truncated names with dynamic font scaling for long names.
     */
    private fun updateStandings(standings: Map<String, PlayerStanding>) {
        // Standings callbacks may arrive off the render thread; enqueue moves all scene-graph
        // changes onto the application's update thread.
        tetris.enqueue {
            val rowsBefore = playerLabels.size
            // Remove old labels
            playerLabels.values.forEach { it.removeFromParent() }
            playerLabels.clear()
            
            standings.values.sortedBy { it.position }.forEach { standing ->
                val shortName = tetrisClient.getPlayerShortNameById(standing.playerId)
                // Players with no known short name get no label, but they still get a height tick.
                if (shortName != null) {
                    val baseFontSize = if (isAndroid()) BaseAppConstants.FONT_INFO_TINY_ANDROID * 0.8f else BaseAppConstants.FONT_INFO_TINY * 0.8f
                    val (displayText, fontSize) = fitDisplayTextWithFontSize(shortName, standing.score, baseFontSize)
                    
                    val label = addLabel(standingsWindow, displayText)
                    label.fontSize = fontSize
                    
                    // Set label color based on STILL_IN_GAME status and player color
                    val colorName = tetrisClient.getPlayerColorById(standing.playerId)
                    val playerColor = ColorService.getColorByName(colorName)
                    
                    // Start with the player's own color
                    label.color = playerColor
                    
                    // If player has lost: darken the color and prepend "- "
                    if (!standing.stillInGame) {
                        label.color = ColorRGBA.DarkGray
                        
                        // Prepend "-" to indicate disqualification (only once)
                        if (!label.text.startsWith("-")) {
                            label.text = "- ${label.text}"
                        }
                    }
                    
                    // Apply outline for readability (works over any background)
                    label.outlineForReadability()
                    
                    playerLabels[standing.playerId] = label
                }
            }

            // The window is sized by its row count, so update sizes it again when that changes.
            if (playerLabels.size != rowsBefore) standingsWindowPositioned = false

            // Update height tick bars for opponents
            updateHeightTicks(standings)
        }
    }

    /**
     * Creates/updates/removes thin colored bars on the left edge of the main glass
     * for each opponent, whose vertical position represents their glass stack height.
     */
    private fun updateHeightTicks(standings: Map<String, PlayerStanding>) {
        val tickWidth = 0.5f
        val tickHeight = 0.25f
        val activeIds = mutableSetOf<String>()
        val myPlayerId = tetrisClient.myPlayerId

        standings.values.forEach { standing ->
            if (standing.playerId == myPlayerId) return@forEach  // skip self
            // A zero or negative height removes the opponent's tick and leaves it out of
            // activeIds.
            if (standing.glassHeight <= 0) {
                heightTicks.remove(standing.playerId)?.removeFromParent()
                return@forEach
            }
            activeIds.add(standing.playerId)
            val playerColor = if (standing.stillInGame) ColorService.getColorByName(tetrisClient.getPlayerColorById(standing.playerId)) else ColorRGBA.DarkGray
            val geom = heightTicks.getOrPut(standing.playerId) {
                val quad = Quad(tickWidth, tickHeight)
                val mat = Material(tetris.assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
                Geometry("opp-height-${standing.playerId}", quad).also {
                    it.material = mat
                    glassNode.attachChild(it)
                }
            }
            geom.material.setColor("Color", playerColor)
            // Position: left edge of glass, y = opponent's stack height
            geom.setLocalTranslation(
                -tickWidth,
                standing.glassHeight.toFloat() - tickHeight / 2f,
                0f
            )
        }

        // Remove ticks for players who are no longer in standings
        heightTicks.keys.toList().forEach { id ->
            if (id !in activeIds) heightTicks.remove(id)?.removeFromParent()
        }
    }

    /** Returns the height of the stack: index of the topmost occupied row plus one, or 0 if empty. */
    private fun computeGlassHeight(g: Glass): Int {
        // Scans from the top row down and stops at the first occupied cell. If the highest filled
        // row is 3, the result is 4.
        for (y in (g.height - 1) downTo 0) {
            for (x in 0 until g.width) {
                if (!g.currentStack[y][x].isEmpty()) return y + 1
            }
        }
        return 0
    }
    
    /**
     * Shows the game over screen with final standings.
     */
    private fun showGameOverWithStandings(finalStandings: List<PlayerStanding>) {
        // Clean up old game over state if it exists
        detachState(TetrisGameOverState::class.java)
        
        val currentPlayerStanding = finalStandings.find { it.playerId == gameClient.playerId }
        // Falls back to the local score when this player is absent from the final standings.
        val finalScore = if (currentPlayerStanding != null) currentPlayerStanding.score.toLong() else glass.currentScore
        
        // Create new network game over state
        val goState = TetrisNetworkGameOverState(
            gameSettings = settings,
            currentScore = finalScore,
            finalStandings = finalStandings,
            currentPlayerId = gameClient.playerId,
            tetrisClient = tetrisClient
        )
        
        switchState(goState)
    }
    
    
    /**
     * Positions the standings window below the next figures panel.
     * Called from update until positioning succeeds.
     */
    private fun positionStandingsWindowBelowNextFigures() {
        log.info( "positionStandingsWindowBelowNextFigures")
        // Any failure leaves standingsWindowPositioned false, so update retries on the next frame.
        try {
            // Get actual calculated cell size from drawer
            val cellSize = drawer.calculateCellSize()
            
            // Calculate position of next figures panel with actual cell size
            val afterGlassX = drawer.afterGlassX  // Left edge of after-glass area
            
            // Start half a cell left of the after-glass area
            val standingsStartX = afterGlassX -0.5f* cellSize

            // Position: below next figures block with equal gap (one cell height)
            val startY = drawer.getNextFiguresEndY() - cellSize
            
            log.info( "Positioning standings: cellSize=$cellSize, afterGlassX=$afterGlassX, startX=$standingsStartX, startY=$startY, cameraHeight=${camera.height}")
            
            // Standings window size - full width of available area, proportional height
            val standingsWidth = minOf(camera.width - standingsStartX, cellSize * 8f)
            // Uses the label count at the moment positioning succeeds; updateStandings asks for it
            // again when the count changes. The floor of 1 reserves a row when no standings have
            // arrived yet.
            val maxPlayers = playerLabels.size.coerceAtLeast(1)
            // Height is proportional to number of players
            val standingsHeight = cellSize * (maxPlayers * 1.6f + 1f)
            
            standingsWindow.preferredSize = Vector3f(standingsWidth, standingsHeight, 0f)
            standingsWindow.setLocalTranslation(standingsStartX, startY, 0f)
            
            // Verify position was set
            val pos = standingsWindow.localTranslation
            log.info( "RESULT standings window position: x=${pos.x}, y=${pos.y}, z=${pos.z}")
            standingsWindowPositioned = true
        } catch (e: Exception) {
            // UI elements not fully initialized yet, skip positioning
            log.debug( "Could not position standings window: ${e.message}")
        }
    }
    
    override fun update(tpf: Float) {
        super.update(tpf)

        val totalScore = glass.currentScore.toInt()
        // Score and stack height are sent every frame, not only when they change.
        gameClient.updateScore(totalScore)
        gameClient.updateGlassHeight(computeGlassHeight(glass))
        
        if (!initFigureProcessed) {
            initFigure(glass)
        }
        
        // Position standings window once the drawer can provide layout (cellSize)
        if (!standingsWindowPositioned) {
            positionStandingsWindowBelowNextFigures()
        }

        updateDisconnectOverlay()
    }

    private fun updateDisconnectOverlay() {
        // Suppress overlay if game has already ended for this session
        if (finishedGames.contains(gameId)) {
            removeDisconnectOverlay()
            return
        }
        // The overlay shows once more than 5000 ms pass without any inbound message and hides as
        // soon as traffic resumes.
        val silent = gameClient.msSinceLastInbound() > DISCONNECT_THRESHOLD_MS
        if (silent) {
            showDisconnectOverlay()
        } else {
            removeDisconnectOverlay()
        }
    }

    private fun showDisconnectOverlay() {
        // The overlay is built once and reused. The parent check avoids attaching it twice.
        if (disconnectOverlay?.parent != null) return  // already visible
        val overlay = disconnectOverlay ?: buildDisconnectOverlay().also { disconnectOverlay = it }
        guiNode.attachChild(overlay)
    }

    private fun removeDisconnectOverlay() {
        disconnectOverlay?.removeFromParent()
    }

    private fun buildDisconnectOverlay(): Container {
        val panel = win(DISCONNECT_OVERLAY)
        val label = addLabel(panel, msgs.connectionLost)
        label.color = ColorRGBA.Red
        label.outlineForReadability()
        val w = tetris.camera.width.toFloat()
        val h = tetris.camera.height.toFloat()
        panel.preferredSize = Vector3f(w / 2f, h / 10f, 1f)
        // The panel hangs down from 0.85h and covers the middle half horizontally. A z of 5 keeps
        // it in front of GUI elements at lower z.
        panel.setLocalTranslation(w / 4f, h * 0.85f, 5f)
        return panel
    }

    override fun onDisable() {
        super.onDisable()
        // Detaches the overlay so it does not stay on the GUI node after this state is disabled.
        removeDisconnectOverlay()
        hideAll()
    }
    
    
    /**
     * Initializes Glass with network-specific config.
     */
    override fun initGlass(figures: List<FigureThe>) {
        initGlassBase(figures, true, generateFigureProvider(figures, settings.generatorSeed), replayRecorder)
    }

    private fun submitReplayIfAny() {
        val recorder = replayRecorder ?: return
        try {
            val finalScore = glass.currentScore
            val replayData = recorder.stopRecording(finalScore, glass.statistics)
            val json = ReplaySerializer().serialize(replayData)
            val baos = ByteArrayOutputStream()
            // use() closes the GZIP stream, which writes the gzip trailer; reading baos before the
            // close would give truncated data.
            GZIPOutputStream(baos).use { it.write(json.toByteArray(Charsets.UTF_8)) }
            tetrisClient.submitReplay(gameId, baos.toByteArray())
        } catch (e: Exception) {
            log.warn("Failed to submit replay for gameId=$gameId", e)
        } finally {
            replayRecorder = null
        }
    }

    /**
     * Ends network game and updates status.
     */
    override fun doEndGame(finalScore: Long) {
        // Signal game end to server
        gameClient.updateGameStatus(false)
    }

    /** Game IDs for which MsgGameEnded has already been processed. */
    val finishedGames: HashSet<UUID> = HashSet()
}
