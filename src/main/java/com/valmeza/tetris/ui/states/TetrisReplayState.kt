/*
 * Plays a recorded game back in the glass instead of taking live input. onEnable builds the base
 * HUD and the glass, starts a ReplayPlayer, and then adds the speed, pause and rewind rows, the
 * pressed-key display and an optional SUSPECT badge. Each frame, update takes the events whose
 * time has come from the player and applies them to the glass: spawns, moves, rotations, landings,
 * cleared lines, score changes and cracks. Rewinding clears the glass and re-applies the past
 * events that seek returns, with drawing turned off until the end. When playback finishes, a
 * dialog offers to restart with a fresh state or to leave to the state nextState gives.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.logic.ButtonType
import com.valmeza.tetris.logic.CircleButton
import com.valmeza.tetris.logic.CircleButtonHelper
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.GlassCell
import com.valmeza.tetris.logic.PyakArrowCoordinates
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.replay.CrackEvent
import com.valmeza.tetris.replay.CrackType
import com.valmeza.tetris.replay.FigureLandEvent
import com.valmeza.tetris.replay.FigureMoveEvent
import com.valmeza.tetris.replay.FigureRotateEvent
import com.valmeza.tetris.replay.FigureSpawnEvent
import com.valmeza.tetris.replay.InputEvent
import com.valmeza.tetris.replay.LinesClearedEvent
import com.valmeza.tetris.replay.ReplayData
import com.valmeza.tetris.replay.ReplayFigureProvider
import com.valmeza.tetris.replay.ReplayPlayer
import com.valmeza.tetris.replay.ScoreChangeEvent
import com.valmeza.tetris.replay.SyncCheckpoint
import com.valmeza.tetris.saved.GameStatistics
import com.valmeza.tetris.score.ScoreManagerFactory
import com.valmeza.tetris.ui.controls.ControlSet
import com.valmeza.tetris.ui.drawer.GlassDrawer
import com.jme3.app.state.BaseAppState
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.input.KeyInput
import com.jme3.input.RawInputListener
import com.jme3.input.controls.ActionListener
import com.jme3.input.controls.KeyTrigger
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import com.simsilica.lemur.component.SpringGridLayout

import java.time.LocalTime

/**
 * Replays replayData in a glass built from the recorded settings, or from default settings when
 * none were recorded; suspect only adds a red badge and changes the content description.
 */
open class TetrisReplayState(
    protected val replayData: ReplayData,
    protected val suspect: Boolean = false
) : TetrisGameStateBase(replayData.gameSettings ?: TetrisGameSettings()) {

    /**
     * Also passed to GlassDrawer in initFiguresAndGlass.
     */
    override fun isNetworkGame() = true

    private lateinit var replayPlayer: ReplayPlayer
    /**
     * Action names currently held down in the recording; the key display lights the buttons whose
     * names are in this set.
     */
    private val activeInputs = mutableSetOf<String>()
    /**
     * Keyed by the exact speed values listed in createSpeedControlUI, so comparing floats for
     * equality in updateSpeedButtonColors matches.
     */
    private val speedButtons = mutableMapOf<Float, ActionButton>()
    /**
     * Border, body and arrow spatials for each action name, toggled together by cull hint.
     */
    private val activeInputButtonGeometries = mutableMapOf<String, MutableList<com.jme3.scene.Spatial>>()
    private lateinit var speedControlsNode: Container
    /**
     * Set once playback ends or the state is left, so that update stops applying events and the
     * completion dialog opens only once.
     */
    private var isExiting = false
    private var pauseButton: ActionButton? = null
    private var suspectBadge: Label? = null
    /**
     * True while rewindBy re-applies events; the handlers then skip drawing and most logging, and
     * the glass is redrawn once at the end.
     */
    private var rewinding = false

    companion object {
        /**
         * Length of one rewind step, used both in the button label and as the amount passed to
         * rewindBy.
         */
        private const val REWIND_SECONDS = 30L
    }
    
    /**
     * The order matters: the glass and glassNode must exist before the node is moved and before
     * the UI rows read its position and cell size, and replayPlayer must be created before update
     * or the buttons touch it.
     */
    override fun onEnable() {
        try {
            log.info("TetrisReplayState.onEnable() starting...")
            
            // Only records whether the floating-figures state was enabled; nothing here turns it
            // off.
            captureAndDisableFloatingFiguresState()
            loadControlSetFromSettings()
            initHighScoreStore()
            initAudioNodes()
            initCircleButtonsHelper()
            initTopHudWindow()
            
            log.info("Base components initialized")
            
            initCoreGameObjects()
            
            // Moves the glass 40 units down from where the base placed it; the speed and key rows
            // below are positioned from this moved translation.
            val currentTranslation = glassNode.localTranslation
            glassNode.setLocalTranslation(
                Vector3f(
                    currentTranslation.x,
                    currentTranslation.y - 40f,
                    currentTranslation.z
                )
            )

            replayPlayer = ReplayPlayer(replayData)

            log.info("Replay initialized with {} events, duration: {}ms",
                replayData.events.size,
                replayData.totalDurationMs)

            replayPlayer.start()
            drawer.drawGlass()
            // glass.startTime is set here and then recomputed every frame in update from the
            // replay clock.
            initFigure(glass)
            glass.startTime = System.currentTimeMillis()

            initInput()
            startExecutor()

            log.info("Creating replay-specific UI...")
            createSpeedControlUI()
            createActiveInputDisplay()
            if (suspect) createSuspectBadge()

            updateContentDescription(if (suspect) "Replay Mode (SUSPECT)" else "Replay Mode")
            
            log.info("TetrisReplayState.onEnable() completed successfully")
        } catch (e: Exception) {
            log.error("Error in TetrisReplayState.onEnable()", e)
            // Rethrown after logging, so a failed start is not hidden.
            throw e
        }
    }

    private fun captureAndDisableFloatingFiguresState() {
        val floatingState = stateManager.getState(TetrisFloatingFiguresState::class.java)
        floatingStateEnabled = floatingState?.isEnabled ?: false
    }

    private fun loadControlSetFromSettings() {
        // The control set is stored as an ordinal; a missing value gives the platform default.
        val savedOrdinal = this.localStore["tetris_control_set"] as? Int
            ?: ControlSet.DEFAULT_CONTROL_SET.ordinal
        // The speed, rewind and input rows sit below the glass, which NONE stretches to the bottom
        // of the screen, so NONE takes the STANDARD layout here.
        setCurrentControlSet(ControlSet.fromOrdinal(savedOrdinal).takeIf { it != ControlSet.NONE } ?: ControlSet.STANDARD)
    }

    /**
     * Built on the same local store that holds the saved control set.
     */
    private fun initHighScoreStore() {
        highScoreStore = EnhancedHighScoreStore(this.localStore)
    }

    private fun initAudioNodes() {
        // Four buffered sounds with fixed volumes; nothing in this class plays them.
        audioClick = AudioNode(this.tetris.assetManager, "sounds/click1.wav", AudioData.DataType.Buffer)
        audioClick.setVolume(0.2f)
        audioShrink = AudioNode(this.tetris.assetManager, "sounds/impact.wav", AudioData.DataType.Buffer)
        audioShrink.setVolume(0.3f)
        audioGlassCrack = AudioNode(this.tetris.assetManager, "sounds/glass_crack.wav", AudioData.DataType.Buffer)
        audioGlassCrack.setVolume(0.4f)
        audioGlassBroke = AudioNode(this.tetris.assetManager, "sounds/glass_broke.wav", AudioData.DataType.Buffer)
        audioGlassBroke.setVolume(0.4f)
    }

    private fun initCircleButtonsHelper() {
        circleButtonHelper = CircleButtonHelper(this.tetris.assetManager, guiNode)
    }

    /**
     * The per-line and combo score labels are emptied and given a fully transparent colour, so
     * they show nothing during a replay.
     */
    private fun initTopHudWindow() {
        this.initTopWindow()
        scores4clearedLine.text = ""
        scores4combo.text = ""
        scores4clearedLine.color = ColorRGBA(0f, 0f, 0f, 0f)
        scores4combo.color = ColorRGBA(0f, 0f, 0f, 0f)
    }
    
    override fun update(tpf: Float) {
        if (isExiting) return
        
        // Checked before any events are fetched; onReplayComplete sets isExiting, so later frames
        // return at the first line.
        if (replayPlayer.isFinished()) {
            onReplayComplete()
            return
        }
        
        // Holds only the events the player releases for this frame; with several due at once they
        // are applied in list order.
        val events = replayPlayer.update()
        // The time part of the score follows replay time, so speed, pause and rewind keep it right.
        glass.startTime = System.currentTimeMillis() - minOf(replayPlayer.getCurrentTime(), replayData.totalDurationMs)
        
        if (events.isNotEmpty()) {
            log.info("Processing {} events at time {}ms", events.size, replayPlayer.getCurrentTime())
        }

        for (event in events) {
            when (event) {
                is InputEvent -> handleReplayInput(event)
                is FigureSpawnEvent -> {
                    log.info("Spawning figure: {} at ({}, {})", event.figureType, event.x, event.y)
                    handleFigureSpawn(event)
                }
                is FigureMoveEvent -> {
                    log.info("Moving figure to ({}, {})", event.newX, event.newY)
                    handleFigureMove(event)
                }
                is FigureRotateEvent -> {
                    log.info("Rotating figure to shape {}", event.newShapeIdx)
                    handleFigureRotate(event)
                }
                is FigureLandEvent -> {
                    log.info("Landing figure: {} at ({}, {})", event.figureType, event.x, event.y)
                    handleFigureLand(event)
                }
                is LinesClearedEvent -> {
                    log.info("Clearing lines: {}", event.lines)
                    handleLinesCleared(event)
                }
                is ScoreChangeEvent -> {
                    log.info("Score change: +{}, new total: {}", event.pointsAdded, event.newTotal)
                    handleScoreChange(event)
                }
                is CrackEvent -> handleCrackEvent(event)
                is SyncCheckpoint -> validateCheckpoint(event)
            }
        }
        
        // The key display, clock and score are refreshed every frame, even when no events arrived.
        updateActiveInputDisplay()
        updateReplayTime()
        updateScore()
    }
    
    /**
     * Shows the time left of the configured game length. Example: gameDurationMs 180,000 and
     * replay time 65,500 ms give timeS 65 and 115 s left, shown as 0:01:55; any negative remainder
     * is shown as zero.
     */
    private fun updateReplayTime() {
        val replayTimeMs = replayPlayer.getCurrentTime()
        val timeS = replayTimeMs / 1000
        val remainingTimeS = (settings.gameDurationMs / 1000) - timeS

        val now = if (remainingTimeS >= 0) {
            LocalTime.of(0, (remainingTimeS / 60).toInt(), (remainingTimeS % 60).toInt())
        } else {
            LocalTime.of(0, 0, 0)
        }
        
        val formatted = TetrisUtils.formatTime(now)
        // The label change is queued to the application thread rather than made directly.
        this.tetris.enqueue { timeValueLbl.text = formatted }
    }
    
    /**
     * A press adds the action and a release removes it; a repeated press or a release of an action
     * not held leaves the set as it was.
     */
    private fun handleReplayInput(event: InputEvent) {
        if (event.pressed) {
            activeInputs.add(event.action)
        } else {
            activeInputs.remove(event.action)
        }
    }
    
    private fun handleFigureSpawn(event: FigureSpawnEvent) {
        // Replaces the current figure with the recorded type, shape index and position; the figure
        // provider is not consulted.
        glass.figure = com.valmeza.tetris.logic.figure.FigureState(
            event.figureType,
            event.shapeIdx,
            Coo(event.x, event.y)
        )
        if (!rewinding) drawer.drawGlassFigure()
    }

    private fun handleFigureMove(event: FigureMoveEvent) {
        glass.figure.position = Coo(event.newX, event.newY)
        if (!rewinding) drawer.drawGlassFigure()
    }

    private fun handleFigureRotate(event: FigureRotateEvent) {
        glass.figure.shapeIdx = event.newShapeIdx
        if (!rewinding) drawer.drawGlassFigure()
    }

    /**
     * Writes the recorded shape into the stack at the recorded position instead of dropping the
     * current figure, so the result matches the recording even if the figure moved differently.
     * Cells outside the glass are skipped. Each cell gets the current wall-clock time and starts
     * uncracked.
     */
    private fun handleFigureLand(event: FigureLandEvent) {
        val figureThe = glass.theFigures[event.figureType]
        if (figureThe != null) {
            // Shape cells are offsets from event.x and event.y; only the true cells of the shape
            // grid are written.
            val shape = figureThe.shapes[event.shapeIdx]

            com.valmeza.tetris.ui.drawer.GlassDrawer.iterateOverShape(shape) { coo, cell ->
                if (cell) {
                    val x = event.x + coo.x
                    val y = event.y + coo.y
                    if (x >= 0 && x < glass.width && y >= 0 && y < glass.height) {
                        glass.currentStack[y][x] = GlassCell(event.figureType, System.currentTimeMillis(), false)
                    }
                }
            }
        }

        // After landing there is no active figure until the next spawn event.
        glass.figure = com.valmeza.tetris.logic.figure.FigureState(FigureType.NOT_SET, 0, Coo(0, 0))
        if (!rewinding) {
            drawer.drawGlassFigure()
            drawer.drawGlass()
        }
    }
    
    private fun handleLinesCleared(event: LinesClearedEvent) {
        if (!rewinding) log.info("Clearing {} lines: {}", event.lines.size, event.lines)
        // Only counts of 1 to 4 lines update the statistics; any other count still clears the
        // lines but records nothing.
        when (event.lines.size) {
            1 -> glass.statistics.oneLineClears++
            2 -> glass.statistics.twoLineClears++
            3 -> glass.statistics.threeLineClears++
            4 -> glass.statistics.fourLineClears++
        }

        for (line in event.lines.sortedDescending()) {
            for (y in line until glass.height) {
                for (x in 0 until glass.width) {
                    glass.currentStack[y][x] = if (y + 1 < glass.height) {
                        glass.currentStack[y + 1][x]
                    } else {
                        GlassCell.EMPTY
                    }
                }
            }
        }
        if (!rewinding) drawer.drawGlass()
    }

    /**
     * Adds pointsAdded instead of setting newTotal, so the total depends on every earlier score
     * event having been applied.
     */
    private fun handleScoreChange(event: ScoreChangeEvent) {
        glass.addScore(event.pointsAdded)
        if (!rewinding) log.info("Score updated: +{}, new score: {}", event.pointsAdded, glass.currentScore)
    }

    /**
     * A CRACK on an empty cell changes nothing; BROKE empties the cell whatever it held.
     * Coordinates are used without bounds checks.
     */
    private fun handleCrackEvent(event: CrackEvent) {
        val cell = glass.currentStack[event.y][event.x]
        // CRACK marks a non-empty cell; BROKE empties it, as the game did.
        if (!cell.isEmpty() && event.crackType == CrackType.CRACK) {
            glass.currentStack[event.y][event.x] = cell.copy(isCracked = true)
        } else if (event.crackType == CrackType.BROKE) {
            glass.currentStack[event.y][event.x] = GlassCell.EMPTY
        }
    }

    /**
     * Steps back by seconds and rebuilds the glass by replaying from an empty state. Example: at
     * 70,000 ms a 30 s rewind targets 40,000 ms; at 20,000 ms the target is clamped to 0. A second
     * call during a rewind, or a call already at 0, returns without doing anything.
     */
    private fun rewindBy(seconds: Long) {
        if (rewinding) return
        val from = replayPlayer.getCurrentTime()
        val target = (from - seconds * 1000L).coerceAtLeast(0L)
        if (target == from) return
        val startMs = System.currentTimeMillis()
        log.info("Rewinding from {}ms to {}ms ({} events to replay)", from, target, replayData.events.size)
        // Replay starts from an empty glass, so every event that seek returns is re-applied onto
        // the reset glass.
        val pastEvents = replayPlayer.seek(target)
        rewinding = true
        try {
            resetGlassState()
            for (event in pastEvents) {
                applyReplayEvent(event)
            }
        } finally {
            rewinding = false
        }
        // With drawing skipped during the loop, the glass, figure, score and clock are drawn once
        // here.
        drawer.drawGlass()
        drawer.drawGlassFigure()
        updateScore()
        updateReplayTime()
        log.info("Rewind done in {}ms ({} events applied)", System.currentTimeMillis() - startMs, pastEvents.size)
    }

    /**
     * Applies events in the same way as update but without logging. Input events and checkpoints
     * are skipped, so the held-key display is not rebuilt and no checkpoint is checked during a
     * rewind.
     */
    private fun applyReplayEvent(event: com.valmeza.tetris.replay.ReplayEvent) {
        when (event) {
            is FigureSpawnEvent -> handleFigureSpawn(event)
            is FigureMoveEvent -> handleFigureMove(event)
            is FigureRotateEvent -> handleFigureRotate(event)
            is FigureLandEvent -> handleFigureLand(event)
            is LinesClearedEvent -> handleLinesCleared(event)
            is ScoreChangeEvent -> handleScoreChange(event)
            is CrackEvent -> handleCrackEvent(event)
            is InputEvent, is SyncCheckpoint -> {}
        }
    }

    /**
     * Returns the glass to its state at the start of the replay before the past events are applied
     * again.
     */
    private fun resetGlassState() {
        for (y in 0 until glass.height) {
            for (x in 0 until glass.width) {
                glass.currentStack[y][x] = GlassCell.EMPTY
            }
        }
        glass.figure = com.valmeza.tetris.logic.figure.FigureState(FigureType.NOT_SET, 0, Coo(0, 0))
        // Drop everything but the time-based part of the score
        val managerScore = glass.currentScore - glass.timescore()
        if (managerScore != 0L) {
            glass.addScore(-managerScore)
        }
        // Statistics start fresh because handleLinesCleared counts them up again during the
        // replay.
        glass.statistics = GameStatistics()
    }

    /**
     * Compares the rebuilt glass with the recorded score, line count and level, and only logs a
     * warning on a mismatch; playback goes on either way.
     */
    private fun validateCheckpoint(event: SyncCheckpoint) {
        val currentScore = glass.currentScore
        // Line total weighted by clear size. Example: three singles and one four-line clear give 3
        // + 4 = 7.
        val totalLines = glass.statistics.oneLineClears +
                        glass.statistics.twoLineClears * 2 +
                        glass.statistics.threeLineClears * 3 +
                        glass.statistics.fourLineClears * 4
        
        if (currentScore != event.score || 
            totalLines != event.linesCleared || 
            glass.level != event.level) {
            log.warn("Replay checkpoint mismatch! Expected: score={}, lines={}, level={}, " +
                    "Actual: score={}, lines={}, level={}",
                event.score, event.linesCleared, event.level,
                currentScore, totalLines, glass.level)
        }
    }
    
    /**
     * Overrides the game input with a single Escape mapping that leaves the replay; game keys get
     * no mappings here.
     */
    override fun initInput() {
        val inputManager = tetris.inputManager
        inputManager.addMapping("EXIT_REPLAY", KeyTrigger(KeyInput.KEY_ESCAPE))
        actionListener = ActionListener { name, keyPressed, _ ->
            if (name == "EXIT_REPLAY" && keyPressed) {
                exitReplay()
            }
        }
        // The raw listener ignores every event; it is registered only so that the field holds a
        // listener.
        rawListener = object : RawInputListener {
            override fun beginInput() {}
            override fun endInput() {}
            override fun onJoyAxisEvent(evt: com.jme3.input.event.JoyAxisEvent?) {}
            override fun onJoyButtonEvent(evt: com.jme3.input.event.JoyButtonEvent?) {}
            override fun onKeyEvent(evt: com.jme3.input.event.KeyInputEvent?) {}
            override fun onMouseButtonEvent(evt: com.jme3.input.event.MouseButtonEvent?) {}
            override fun onMouseMotionEvent(evt: com.jme3.input.event.MouseMotionEvent?) {}
            override fun onTouchEvent(evt: com.jme3.input.event.TouchEvent?) {}
        }
        inputManager.addRawInputListener(rawListener)
        inputManager.addListener(actionListener, "EXIT_REPLAY")
    }
    
    /**
     * Builds two stacked rows: speed choices on top and rewind plus pause below, placed under the
     * glass using its moved translation and cell size.
     */
    private fun createSpeedControlUI() {
        speedControlsNode = Container()
        speedControlsNode.setInsets(insetsAll(0f))
        speedControlsNode.setLayout(SpringGridLayout(Axis.Y, Axis.X))

        val speedRow = speedControlsNode.addChild(Container())
        speedRow.setInsets(insetsAll(0f))
        speedRow.setLayout(SpringGridLayout(Axis.X, Axis.Y))

        val transportRow = speedControlsNode.addChild(Container())
        transportRow.setInsets(insetsAll(0f))
        transportRow.setLayout(SpringGridLayout(Axis.X, Axis.Y))

        val speeds = listOf(0.5f, 1.0f, 2.0f, 4.0f, 8.0f)
        for (speed in speeds) {
            // Speeds below 1 keep their decimal and the others drop it, so 0.5 reads "0.5x" and
            // 2.0 reads "2x".
            val label = if (speed < 1.0f) "${speed}x" else "${speed.toInt()}x"
            val button = addButtonWithoutInsets(speedRow, label) {
                replayPlayer.setSpeed(speed)
                updateSpeedButtonColors(speed)
            }
            button.setFontSize(BaseAppConstants.FONT_INFO_TINY)
            speedButtons[speed] = button
        }

        addButtonWithoutInsets(transportRow, "<<${REWIND_SECONDS}s") { rewindBy(REWIND_SECONDS) }
            .setFontSize(BaseAppConstants.FONT_INFO_TINY)
        // togglePause returns the new state; a paused player shows ">" to resume and a running one
        // shows "=".
        pauseButton = addButtonWithoutInsets(transportRow, "=") {
            val nowPaused = replayPlayer.togglePause()
            pauseButton?.text = if (nowPaused) ">" else "="
        }
        pauseButton?.setFontSize(BaseAppConstants.FONT_INFO_TINY)

        // Marks 1x as the starting speed in the colours.
        updateSpeedButtonColors(1.0f)

        val glassBottomY = glassNode.localTranslation.y
        val glassLeftX = glassNode.localTranslation.x
        val cellSize = drawer.cellSize
        val glassWidth = glass.width * cellSize

        // The group is placed at the glass centre minus 60 units and 1.7 cells below the glass
        // bottom.
        speedControlsNode.setLocalTranslation(
            glassLeftX + glassWidth / 2 - 60f,
            glassBottomY - cellSize * 1.7f,
            0f
        )

        guiNode.attachChild(speedControlsNode)
    }
    
    /**
     * The chosen speed turns green and all the others gray.
     */
    private fun updateSpeedButtonColors(activeSpeed: Float) {
        for ((speed, button) in speedButtons) {
            if (speed == activeSpeed) {
                setButtonColor(button, com.jme3.math.ColorRGBA.Green)
            } else {
                setButtonColor(button, com.jme3.math.ColorRGBA.Gray)
            }
        }
    }
    
    /**
     * Draws five round buttons in a row that mirror the recorded key presses. All of them start
     * culled and are shown only while their action is held. Example: a cell size of 20 gives a
     * radius of 17 and a spacing of 42.5, so the centres sit at startX plus 0, 42.5, 85, 127.5 and
     * 170, seven cells below the glass bottom.
     */
    private fun createActiveInputDisplay() {
        val cellSize = drawer.cellSize
        val buttonRadius = cellSize * 0.85f
        val buttonSpacing = buttonRadius * 2.5f
        
        val glassBottomY = glassNode.localTranslation.y
        val glassLeftX = glassNode.localTranslation.x
        val glassWidth = glass.width * cellSize
        
        val totalButtonsWidth = 4 * buttonSpacing
        val startX = glassLeftX + buttonRadius + BaseAppConstants.INSETS_CURRENT
        val baseY = glassBottomY - cellSize * 7f
        
        // The first string in each triple must equal the action names in InputEvent for the button
        // to light up.
        val buttonConfigs = listOf(
            Triple("Rotate", ButtonType.ROTATE, 0),
            Triple("Left", ButtonType.LEFT, 1),
            Triple("Down", ButtonType.DOWN, 2),
            Triple("Right", ButtonType.RIGHT, 3),
            Triple("Down_Hard", ButtonType.DOWN_FAST, 4)
        )
        
        for ((action, buttonType, index) in buttonConfigs) {
            val x = startX + index * buttonSpacing
            val y = baseY
            
            // The CircleButton has an empty action and is never attached; only its name and centre
            // are used for the geometry.
            val circleButton = CircleButton("replay_$action", x, y, buttonRadius) { }
            
            val geometries = mutableListOf<com.jme3.scene.Spatial>()
            
            val matBorder = com.jme3.material.Material(
                this.tetris.assetManager,
                "Common/MatDefs/Misc/Unshaded.j3md"
            )
            matBorder.setColor("Color", com.jme3.math.ColorRGBA.Orange)
            
            // The orange border is 5% wider than the brown body, so it shows as a rim around the
            // body.
            val btnBrd = com.valmeza.tetris.ui.primitives.Circle(
                com.jme3.math.Vector3f(x, y, 0f),
                buttonRadius * 1.05f,
                32
            )
            val btnBrdGeom = com.jme3.scene.Geometry("${circleButton.name}_border", btnBrd)
            btnBrdGeom.material = matBorder
            // Hidden until updateActiveInputDisplay finds this action in activeInputs.
            btnBrdGeom.cullHint = com.jme3.scene.Spatial.CullHint.Always
            guiNode.attachChild(btnBrdGeom)
            geometries.add(btnBrdGeom)
            
            val matBody = com.jme3.material.Material(
                this.tetris.assetManager,
                "Common/MatDefs/Misc/Unshaded.j3md"
            )
            matBody.setColor("Color", com.jme3.math.ColorRGBA.Brown)
            
            val btn = com.valmeza.tetris.ui.primitives.Circle(
                com.jme3.math.Vector3f(x, y, 0f),
                buttonRadius,
                32
            )
            val btnGeom = com.jme3.scene.Geometry("${circleButton.name}_body", btn)
            btnGeom.material = matBody
            btnGeom.cullHint = com.jme3.scene.Spatial.CullHint.Always
            guiNode.attachChild(btnGeom)
            geometries.add(btnGeom)
            
            val arrowGeometries = drawButtonArrow(circleButton, buttonType, buttonRadius)
            geometries.addAll(arrowGeometries)
            
            activeInputButtonGeometries[action] = geometries
        }
    }
    
    /**
     * Picks the arrow and its rotation for each button type: the straight arrow is turned 90° for
     * left, -90° for right and 180° for down. DOWN_FAST draws two down arrows set radius/3 either
     * side of the centre, and ROTATE uses the turned arrow.
     */
    private fun drawButtonArrow(cb: CircleButton, buttonType: ButtonType, buttonRadius: Float): List<com.jme3.scene.Spatial> {
        val geometries = mutableListOf<com.jme3.scene.Spatial>()
        
        val arrowCoos = PyakArrowCoordinates()
        // The arrow is scaled to 80% of the button radius and centred on the origin, so the later
        // translation puts it on the button centre.
        arrowCoos.setTotalHeight(buttonRadius * 0.8f)
        val coordinates = arrowCoos.centerIt(arrowCoos.genArrow())
        val turnedCoordinates = arrowCoos.centerIt(arrowCoos.genTurnedArrow())
        
        when (buttonType) {
            ButtonType.LEFT -> geometries.addAll(drawArrow(cb, coordinates, 90f))
            ButtonType.RIGHT -> geometries.addAll(drawArrow(cb, coordinates, -90f))
            ButtonType.DOWN -> geometries.addAll(drawArrow(cb, coordinates, 180f))
            ButtonType.DOWN_FAST -> {
                geometries.addAll(drawArrow(CircleButton(cb.name, cb.x - buttonRadius / 3, cb.y, buttonRadius, cb.action), coordinates, 180f))
                geometries.addAll(drawArrow(CircleButton(cb.name, cb.x + buttonRadius / 3, cb.y, buttonRadius, cb.action), coordinates, 180f))
            }
            ButtonType.ROTATE -> geometries.addAll(drawArrow(cb, turnedCoordinates, 90f))
        }
        
        return geometries
    }
    
    /**
     * Joins consecutive points into white line segments and skips any pair with a null end. The
     * node, not the single lines, is returned, so culling it shows or hides the whole arrow.
     */
    private fun drawArrow(cb: CircleButton, coordinates: List<com.jme3.math.Vector3f?>, angleInDegrees: Float): List<com.jme3.scene.Spatial> {
        val geometries = mutableListOf<com.jme3.scene.Spatial>()
        
        val arrowNode = com.jme3.scene.Node("${cb.name}_arrow")
        
        val lineMaterial = com.jme3.material.Material(
            this.tetris.assetManager,
            "Common/MatDefs/Misc/Unshaded.j3md"
        )
        lineMaterial.setColor("Color", com.jme3.math.ColorRGBA.White)
        
        for (i in 0 until coordinates.size - 1) {
            val start = coordinates[i]
            val end = coordinates[i + 1]
            if (start != null && end != null) {
                val line = com.jme3.scene.shape.Line(
                    com.jme3.math.Vector3f(start.get(0), start.get(1), 0f),
                    com.jme3.math.Vector3f(end.get(0), end.get(1), 0f)
                )
                val lineGeom = com.jme3.scene.Geometry("${cb.name}_line_$i", line)
                lineGeom.material = lineMaterial
                arrowNode.attachChild(lineGeom)
            }
        }
        
        arrowNode.setLocalTranslation(cb.x, cb.y, 0f)
        // Rotates about the Z axis only, in the plane of the screen.
        val rotation = com.jme3.math.Quaternion().fromAngles(0f, 0f, Math.toRadians(angleInDegrees.toDouble()).toFloat())
        arrowNode.localRotation = rotation
        arrowNode.cullHint = com.jme3.scene.Spatial.CullHint.Always
        
        guiNode.attachChild(arrowNode)
        geometries.add(arrowNode)
        
        return geometries
    }
    
    /**
     * Runs every frame, so the buttons follow the held set even on frames with no input events.
     */
    private fun updateActiveInputDisplay() {
        for ((action, geometries) in activeInputButtonGeometries) {
            val cullHint = if (activeInputs.contains(action)) {
                com.jme3.scene.Spatial.CullHint.Never
            } else {
                com.jme3.scene.Spatial.CullHint.Always
            }
            
            for (geom in geometries) {
                geom.cullHint = cullHint
            }
        }
    }
    
    private fun onReplayComplete() {
        log.info("Replay playback completed")
        isExiting = true
        showReplayCompleteDialog()
    }

    /**
     * The window is reused by name and its children are cleared first, so repeated calls do not
     * stack up labels and buttons.
     */
    private fun showReplayCompleteDialog() {
        val dialogWindow = getOrCreateHiddenWindow("replay_complete_dialog", msgs.replayComplete)
        dialogWindow.clearChildren()

        addLabel(dialogWindow, msgs.replayFinished)
        addButton(dialogWindow, msgs.repeat) {
            hide(dialogWindow)
            restartReplay()
        }
        addButtonGray(dialogWindow, msgs.back) {
            hide(dialogWindow)
            exitReplay()
        }

        centerDec(dialogWindow)
        show(dialogWindow)
    }

    /**
     * Swaps this state for a new one built by cloneForRestart on the same replay data, so playback
     * starts again from a fresh glass and player.
     */
    private fun restartReplay() {
        isExiting = true
        cleanupReplay()
        hideAll()
        val fresh = cloneForRestart()
        detachState(this)
        attachState(fresh)
    }

    /**
     * Subclasses can return a different state to go to when leaving.
     */
    protected open fun nextState(): BaseAppState = TetrisMainMenuState()

    /**
     * Subclasses override this to restart as their own type; by default it keeps the same data and
     * the same suspect flag.
     */
    protected open fun cloneForRestart(): TetrisReplayState {
        return TetrisReplayState(replayData, suspect)
    }

    /**
     * isExiting is set first so that update stops applying events before the state switch.
     */
    private fun exitReplay() {
        isExiting = true
        cleanupReplay()
        hideAll()
        val target = nextState()
        log.info("exitReplay: switching to {}", target::class.java.simpleName)
        switchState(target)
    }

    override fun onExitButton() {
        exitReplay()
    }

    /** The replay takes no game input, so gamepad actions are ignored as the keys are. */
    override fun dispatchGameAction(name: String, keyPressed: Boolean) {}
    
    /**
     * Also called from onDisable, so it can run more than once; clearing the map keeps a later
     * pass from touching the same spatials. Any exception here is swallowed.
     */
    private fun cleanupReplay() {
        try {
            guiNode.detachChild(speedControlsNode)
            suspectBadge?.let { guiNode.detachChild(it) }
            suspectBadge = null
            
            for ((_, geometries) in activeInputButtonGeometries) {
                for (geom in geometries) {
                    guiNode.detachChild(geom)
                }
            }
            activeInputButtonGeometries.clear()
        } catch (e: Exception) {
            // Ignore cleanup errors
        }
    }

    /**
     * Placed 120 units in from the right edge and 10 below the top of the screen.
     */
    private fun createSuspectBadge() {
        val badge = Label("SUSPECT")
        badge.setColor(ColorRGBA.Red)
        badge.setFontSize(BaseAppConstants.FONT_INFO_LABEL)
        val w = tetris.camera.width.toFloat()
        val h = tetris.camera.height.toFloat()
        badge.setLocalTranslation(w - 120f, h - 10f, 0f)
        guiNode.attachChild(badge)
        suspectBadge = badge
    }

    override fun onDisable() {
        cleanupReplay()
        super.onDisable()
    }

    /**
     * Replacing the base end-of-game handling with a log line keeps a replay from ending the game
     * through that path.
     */
    override fun doEndGame(finalScore: Long) {
        log.info("Ignoring doEndGame during replay - score would have been: $finalScore")
    }

    /**
     * The figure provider is built from replayData, and both listener slots get lambdas that do
     * nothing. The width, height, figure set and durations come from DefGlassSizes and the
     * recorded settings.
     */
    override fun initFiguresAndGlass() {
        val deterministicProvider = ReplayFigureProvider(replayData)
        val figures = DefGlassSizes.loadFigures(settings.useNonStandardFigures)
        glass = Glass(
            DefGlassSizes.DEF_WIDTH, DefGlassSizes.DEF_HEIGHT, settings.startingLevel, figures,
            DefGlassSizes.LEVEL_DURATION, deterministicProvider, ScoreManagerFactory.createScoreManager(),
            { _, _, _, _ -> }, { _, _, _, _ -> }
        )
        glass.nextFiguresCount = settings.nextFiguresCount
        // gameDurationMinutes is turned into seconds, for example 3 minutes become 180.
        glass.gameDurationSeconds = settings.gameDurationMinutes * 60
        drawer = GlassDrawer(
            glassNode, glass,
            tetris.materialStore, Coo(camera.width, camera.height),
            isNetworkGame(),
            getCurrentControlSet(), GlassDrawer.Insets(
                tetris.insetLeft, tetris.insetTop,
                tetris.insetRight, tetris.insetBottom
            )
        )
        guiNode.attachChild(glassNode)
    }
}
