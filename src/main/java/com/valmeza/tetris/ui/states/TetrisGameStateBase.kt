/*
 * Runs one single-player falling-block game screen as a jMonkeyEngine app state with a Lemur GUI.
 * onEnable builds, in a fixed order, the glass and its drawer, the sounds, the top score and time
 * bar, the on-screen buttons and the key and gamepad mappings; update() then drives play by
 * comparing wall-clock timestamps with per-task intervals. Keys, gamepads and touch buttons all go
 * through onAction, which moves the glass figure and passes the MoveFigureResult to
 * doRoutineAfterAction to redraw, play sounds, spawn the next figure and refresh the score.
 * Pausing, resuming and restoring a snapshot all shift every stored timestamp by the gap, so
 * in-game time leaves the gap out. A finished game clears the snapshot, stores the high score and
 * replay, and moves to the game-over state.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.common.utils.RandomGenerator
import com.valmeza.jme3.lemur.BaseAppConstants.FONT_INFO_LABEL
import com.valmeza.jme3.lemur.BaseAppConstants.FONT_INFO_TINY
import com.valmeza.jme3.lemur.BaseAppConstants.FONT_INFO_TINY_ANDROID
import com.valmeza.jme3.lemur.BaseAppConstants.HIGHSCORE_COLOR_FIRST_PLACE
import com.valmeza.jme3.lemur.BaseAppConstants.HIGHSCORE_COLOR_OTHER
import com.valmeza.jme3.lemur.BaseAppConstants.HIGHSCORE_COLOR_SECOND_PLACE
import com.valmeza.jme3.lemur.BaseAppConstants.HIGHSCORE_COLOR_TOP_TEN
import com.valmeza.jme3.lemur.BaseAppConstants.INSETS_DEFAULT
import com.valmeza.jme3.lemur.BaseAppConstants.UI_COLOR_ORANGE
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.HighScoreStore
import com.valmeza.tetris.highscore.HighScoreTable
import com.valmeza.tetris.logic.ActiveActions
import com.valmeza.tetris.logic.ButtonType
import com.valmeza.tetris.logic.CircleButton
import com.valmeza.tetris.logic.CircleButtonHelper
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.FlyingCellsManager
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.GlassCell
import com.valmeza.tetris.logic.dto.CrackResult
import com.valmeza.tetris.logic.dto.MoveFigureResult
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.logic.figure.provider.FigureProvider
import com.valmeza.tetris.logic.figure.provider.RandomFigureProvider
import com.valmeza.tetris.replay.ReplayRecorder
import com.valmeza.tetris.replay.TemporaryReplayStore
import com.valmeza.tetris.saved.GameStatistics
import com.valmeza.tetris.saved.SavedCell
import com.valmeza.tetris.saved.SavedFigureState
import com.valmeza.tetris.saved.SavedGameManager
import com.valmeza.tetris.saved.SavedGameState
import com.valmeza.tetris.score.ScoreManagerFactory
import com.valmeza.tetris.ui.GamepadInputDiscovery
import com.valmeza.tetris.ui.controls.ControlLayoutCalculator
import com.valmeza.tetris.ui.controls.ControlSet
import com.valmeza.tetris.ui.drawer.GlassDrawer
import com.valmeza.jme3.lemur.objs.OnClick
import com.valmeza.jme3.lemur.objs.TetrisEventListener
import com.jme3.audio.AudioData
import com.jme3.audio.AudioNode
import com.jme3.input.KeyInput
import com.jme3.input.MouseInput
import com.jme3.input.RawInputListener
import com.jme3.input.controls.ActionListener
import com.jme3.input.controls.JoyButtonTrigger
import com.jme3.input.controls.KeyTrigger
import com.jme3.input.controls.MouseButtonTrigger
import com.jme3.input.controls.Trigger
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector2f
import com.jme3.math.Vector3f
import com.jme3.scene.Node
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import com.simsilica.lemur.component.SpringGridLayout
import java.time.LocalTime
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Open so that variants can replace the hooks marked open: where a snapshot comes from, the
 * network flag, how the glass is built, exit handling and end-of-game navigation. settings is
 * fixed for the life of the state and is copied into snapshots, the glass and high-score entries.
 */
open class TetrisGameStateBase(val settings: TetrisGameSettings) : TetrisBaseState() {

    /**
     * onEnable calls this once to choose between restoring and a fresh start. In this class the
     * backing field is private and never assigned, so the result is null and a fresh game starts
     * unless an override supplies a snapshot.
     */
    protected open fun getSavedState(): SavedGameState? {
        return savedState
    }

    private var savedState: SavedGameState? = null
    /**
     * Set by pauseGame and cleared by resumeGame. While it is true, update() runs no ticks or
     * animations, and onAction drops input after the input has been recorded for the replay.
     */
    protected var isPaused = false
    /**
     * Wall-clock milliseconds at which the current pause began; resumeGame subtracts it from now
     * to get the length of the gap that every timer is pushed forward by.
     */
    private var pauseStartedAt = 0L

    /**
     * Pauses before snapshotting, so the clock is frozen while the app is in the background.
     * Network games and finished games are not saved, and a failure to save is logged so that
     * focus handling still completes.
     */
    open fun onAppLostFocus() {
        pauseGame()
        // Save snapshot automatically only for local games
        try {
            if (!isNetworkGame() && !glass.isFinished()) {
                this.saveCurrentGameSnapshot()
            }
        } catch (e: Exception) {
            log.error("Failed to save snapshot on focus lost", e)
        }
    }

    /**
     * Does nothing if pauseGame did not actually pause, for example because the game had already
     * finished when focus was lost.
     */
    open fun onAppGainedFocus() {
        resumeGame()
    }

    /**
     * Copies the live glass into a SavedGameState and stores it under the same prefix that
     * restoreOrStart and doFinishGame later clear. Game time is stored as an elapsed duration,
     * while cell lock times and lastCrackTime stay as absolute wall-clock values; restoreFromSaved
     * rebases both kinds. Any exception is logged and swallowed, so exit and focus-loss callers
     * carry on either way.
     */
    protected open fun saveCurrentGameSnapshot() {
        try {
            val savedManager = SavedGameManager.withPrefix(localStore)
            val g = glass
            val now = System.currentTimeMillis()
            // Kept as a duration rather than an absolute startTime, so that restoreFromSaved can
            // set startTime = now - elapsedMs on any later clock.
            val elapsed = g.inGameTime()

            // Builds a row-by-row copy in the glass's own y order. restoreFromSaved reads it back
            // by the same indices, so the row order must not change between saving and loading.
            val stackSaved = g.currentStack.map { row ->
                row.map { cell ->
                    SavedCell(
                        type = cell.type,
                        lockTime = cell.lockTime,
                        isCracked = cell.isCracked
                    )
                }
            }

            // The current figure is reduced to its type, rotation index and position. replayEvents
            // is null whenever no recorder exists, for example when replays are disabled or the
            // game is a network game.
            val saved = SavedGameState(
                createdAt = now,
                settings = this.settings,
                width = g.width,
                height = g.height,
                level = g.level,
                nextFiguresCount = g.nextFiguresCount,
                elapsedMs = elapsed,
                totalScore = g.currentScore,
                lastCrackTime = g.lastCrackTime,
                currentFigure = SavedFigureState.from(g.figure.type, g.figure.shapeIdx, g.figure.position),
                stack = stackSaved,
                statistics = g.statistics,
                replayEvents = replayRecorder?.getEvents()
            )
            savedManager.save(saved)
            log.info("Saved game snapshot at $now, elapsed: ${elapsed} ms, score: ${saved.totalScore}")
        } catch (e: Exception) {
            log.error("saveCurrentGameSnapshot failed", e)
        }
    }

    /**
     * Idempotent. A finished game never enters the paused state, so its end time and final clock
     * are never shifted by a later resume.
     */
    protected fun pauseGame() {
        if (isPaused) {
            return
        }
        if (glass.isFinished()) {
            return
        }
        isPaused = true
        pauseStartedAt = System.currentTimeMillis()
    }

    /**
     * Rebases a snapshot onto the current clock. Example: a snapshot created at 1,000,000 with
     * elapsedMs 90,000 and restored at 1,600,000 gives deltaFromSnapshot 600,000 and startTime
     * 1,510,000, so in-game time reads 90 s again. A cell that locked at 990,000 becomes 1,590,000
     * and so keeps its 10 s age relative to the snapshot.
     */
    protected fun restoreFromSaved(saved: SavedGameState) {
        val now = System.currentTimeMillis()
        val deltaFromSnapshot = now - saved.createdAt

        glass.nextFiguresCount = saved.nextFiguresCount
        // Restore level explicitly
        glass.level = saved.level
        // The tick interval comes from the saved level rather than being recomputed from time. The
        // !! throws if the timing table has no entry for that level; restoreOrStart catches the
        // exception and logs it.
        cmdIntervalTime = glass.timing.levels[saved.level]!!.tickTime
        glass.startTime = now - saved.elapsedMs
        glass.endTime = 0L
        // lastCrackTime is shifted by the same delta as the cells, then clamped so it is never
        // earlier than the rebased start of the game.
        glass.lastCrackTime = maxOf(saved.lastCrackTime + deltaFromSnapshot, glass.startTime)

        val h = glass.height
        val w = glass.width
        // A size mismatch is tolerated: extra saved rows or columns are dropped, and glass cells
        // that the snapshot does not cover keep whatever the glass already holds.
        val copyHeight = minOf(h, saved.stack.size)
        for (y in 0 until copyHeight) {
            val savedRow = saved.stack[y]
            val rowArray = glass.currentStack[y]
            val copyWidth = minOf(w, savedRow.size)
            for (x in 0 until copyWidth) {
                val c = savedRow[x]
                // Each lock time moves forward by the time that passed since the snapshot, so
                // time-based effects see the same age a cell had when the game was saved.
                val shiftedLock = c.lockTime + deltaFromSnapshot
                rowArray[x] = GlassCell(
                    type = c.type,
                    lockTime = shiftedLock,
                    isCracked = c.isCracked
                )
            }
        }

        val sf = saved.currentFigure
        glass.figure = FigureState(sf.type, sf.shapeIdx, Coo(sf.posX, sf.posY))

        // Restore statistics from snapshot
        try {
            // A snapshot without statistics starts new ones. Any exception here also falls back to
            // fresh statistics, so the restore itself continues.
            glass.statistics = saved.statistics ?: GameStatistics()
        } catch (e: Exception) {
            log.error("Failed to restore statistics from snapshot", e)
            glass.statistics = GameStatistics()
        }

        // Align score with elapsed time
        val timeScoreNow = glass.timescore()
        // timescore() is derived from in-game time, which is already restored, so only the part of
        // the saved total it does not cover is added. Example: a saved total of 5,000 with a time
        // score of 1,200 adds 3,800. A saved total below the time score adds nothing, because the
        // difference is clamped at zero.
        val baseScoreToAdd = maxOf(saved.totalScore - timeScoreNow, 0L)
        if (baseScoreToAdd > 0) {
            glass.addScore(baseScoreToAdd)
        }

        // All three loop timers start from now, so the first update() after restoring does not
        // treat the whole time away as overdue work.
        cmdProcessed = now
        repeatableMoveFigureProcessed = now
        drawGlassProcessed = now
    }

    /**
     * Freezes game time across the pause. Example: paused at 10,000 and resumed at 13,500 gives
     * pausedDuration 3,500, and the start time, all three loop timers, the crack time, the replay
     * start and the lock time of every filled cell each move forward by 3,500. The maxOf keeps a
     * clock that stepped backwards from shifting anything into the past.
     */
    protected fun resumeGame() {
        if (!isPaused) return
        val now = System.currentTimeMillis()
        val pausedDuration = maxOf(now - pauseStartedAt, 0L)

        // endTime is shifted only for a game that had already ended, so the recorded duration of a
        // finished game stays unchanged.
        val wasFinished = glass.isFinished()

        // Shift game start time forward to freeze time progression during pause
        glass.startTime = glass.startTime + pausedDuration
        if (wasFinished) {
            glass.endTime = glass.endTime + pausedDuration
        }

        // Shifting these timers, rather than resetting them, keeps the time left until the next
        // gravity tick, repeat step and redraw the same as when the pause began.
        cmdProcessed += pausedDuration
        repeatableMoveFigureProcessed += pausedDuration
        drawGlassProcessed += pausedDuration
        glass.lastCrackTime = glass.lastCrackTime + pausedDuration
        replayRecorder?.shiftStartTime(pausedDuration)

        // Shift existing cells lockTime forward
        try {
            // Empty cells are skipped, and filled ones are replaced by a copy carrying the new
            // lock time. An exception is logged and the pause still ends, because isPaused is
            // cleared after this block.
            val w = glass.width
            val h = glass.height
            for (y in 0 until h) {
                val row = glass.currentStack[y]
                for (x in 0 until w) {
                    val cell = row[x]
                    if (!cell.isEmpty()) {
                        val newLock = cell.lockTime + pausedDuration
                        row[x] = cell.copy(lockTime = newLock)
                    }
                }
            }
        } catch (e: Exception) {
            log.error("Error while shifting cells lockTime on resume", e)
        }

        isPaused = false
    }

    companion object {
        // Window identifiers
        const val TOP_WINDOW = "top_window"
        /**
         * These keys are passed to win(); TOP_WINDOW holds the time, score and exit windows, and
         * the high-score preview window is created and removed separately.
         */
        const val EXIT_WINDOW = "exit_window"
        const val TIME_WINDOW = "time_window"
        const val SCORE_WINDOW = "score_window"
        const val HIGHSCORE_PREVIEW_WINDOW = "highscore_preview_window"

        // Action name for the gamepad Start button
        const val GAME_EXIT = "game_exit"

        val log: Logger = LoggerFactory.getLogger(TetrisGameStateBase::class.java)
        /**
         * Grid deltas for one step, where a negative y moves the figure down.
         */
        val MOVE_LEFT = Coo(-1, 0)
        val MOVE_RIGHT = Coo(1, 0)
        val MOVE_DOWN = Coo(0, -1)

        val MOVE_NONE = Coo(0, 0)

        /**
         * Lets repeatableMoveFigure turn a held action name into a one-cell step. Rotate and
         * Down_Hard have no entry, so holding them never produces repeated moves through this map.
         */
        val mapActionMove: MutableMap<String, Coo> = mutableMapOf(
            "Left" to MOVE_LEFT,
            "Right" to MOVE_RIGHT,
            "Down" to MOVE_DOWN
        )
    }

    // Replay recording support
    protected var replayRecorder: ReplayRecorder? = null

    // Статические структуры данных стакана
    lateinit var glass: Glass

    // Общий отрисовщик стакана
    lateinit var drawer: GlassDrawer

    /**
     * glassNode is attached to guiNode in initGlassBase, and flyingCellsNode hangs under glassNode
     * (initCoreGameObjects); onDisable detaches and empties both.
     */
    var glassNode: Node = Node("glassNode")
    var flyingCellsNode: Node = Node("flyingCellsNode")


    /**
     * The private field below is never set in this class, so the base game always counts as local.
     * A true result from an override turns off snapshots, replay recording and the high-score
     * preview.
     */
    open fun isNetworkGame(): Boolean {
        return isNetworkGame
    }

    private var isNetworkGame = false

    // Utility class for managing actions and their processing
    val actions = ActiveActions()

    lateinit var audioGlassCrack: AudioNode
    lateinit var audioGlassBroke: AudioNode

    lateinit var audioClick: AudioNode
    /**
     * Start time of the last click sound; isClickPlaying uses it to hold back the gravity tick
     * while the click is still playing.
     */
    var audioClickStartedTs = 0L

    lateinit var audioShrink: AudioNode
    var audioShrinkStartedTs = 0L
    var audioShrinkRepeatAfter = 0

    lateinit var timeValueLbl: Label
    lateinit var scoreTitle: Label
    lateinit var scores4clearedLine: Label
    lateinit var scores4combo: Label

    // High score preview window
    private var highScorePreviewContainer: Container? = null
    private val highScorePreviewLabels = mutableListOf<Label>()

    /**
     * Right-aligns the score in five characters: 42 becomes "   42". Longer numbers are printed in
     * full and are not cut.
     */
    val scoreFormat = "%5s"

    // High score store
    protected lateinit var highScoreStore: HighScoreStore

    // Flying cells manager
    private lateinit var flyingCellsManager: FlyingCellsManager

    // Circle button helper
    protected lateinit var circleButtonHelper: CircleButtonHelper

    /**
     * A live view of the helper's set, read by the touch hit test; onDisable clears it.
     */
    val buttons: Set<CircleButton>
        get() = circleButtonHelper.buttons

    // Floating figures state management
    var floatingStateEnabled = false

    // Current control set
    private var currentControlSet: ControlSet = if (isAndroid()) ControlSet.STANDARD else ControlSet.NONE

    // End game flag
    private var endGameDone = false

    /**
     * cmd is the gravity tick, run by update() once cmdIntervalTime has passed since cmdProcessed.
     * The one-second default applies until a level sets the interval.
     */
    lateinit var cmd: Runnable
    private var cmdProcessed = 0L
    private var cmdIntervalTime: Long = 1_000
    lateinit var repeatableMoveFigure: Runnable
    private var repeatableMoveFigureProcessed = 0L
    private var drawGlassProcessed = 0L
    /**
     * drawGlassProcessed is moved forward whenever crack logic redraws the glass; 67 ms between
     * redraws is about 15 redraws per second.
     */
    private val drawGlassIntervalTime: Long = 67L //15 fps
    /**
     * Set once initFigure has placed a figure successfully; it is never reset in this class.
     */
    var initFigureProcessed = false

    protected lateinit var actionListener: ActionListener
    protected lateinit var rawListener: RawInputListener

    /**
     * Passed to Glass as a callback in initGlassBase. flyingCellsManager is created right after
     * the glass in initCoreGameObjects, so it exists before any move is processed.
     */
    protected fun createFlyingCell(x: Int, y: Int, figureType: FigureType, fadeFactor: Float) {
        flyingCellsManager.createFlyingCell(x, y, figureType, fadeFactor)
    }

    protected fun createMiniFlyingCells(x: Int, y: Int, figureType: FigureType, fadeFactor: Float) {
        flyingCellsManager.createMiniFlyingCells(x, y, figureType, fadeFactor)
    }

    /**
     * Example: a click lasting 0.25 s keeps this true for 250 ms after playClick. During that
     * window cmd skips its gravity step, which gives a short pause after each figure locks.
     */
    protected fun isClickPlaying(): Boolean {
        // The sound duration is in seconds and is converted to milliseconds here.
        return now() - audioClickStartedTs < 1000 * audioClick.audioData.duration
    }

    protected fun playClick() {
        audioClick.play()
        audioClickStartedTs = now()
    }

    protected fun playShrink(times: Int) {
        audioShrinkRepeatAfter = times - 1
        audioShrink.play()
        audioShrinkStartedTs = now()
    }

    protected fun now(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Recomputes the level from in-game time, capped at 10; if the timing table gives 12, level 10
     * is used. The interval and glass.level change only when the level actually differs, and the
     * !! needs an entry for every level from the table up to 10.
     */
    protected fun updateCmdTickTime() {
        val level = min(10, glass.timing.getLevel(glass.inGameTime()))
        if (level != glass.level) {
            log.info("level: $level, glass.level: {}", glass.level)
            val timeLevels = glass.timing.levels
            val timeLevel = timeLevels[level]!!
            val tickTime = timeLevel.tickTime
            cmdIntervalTime = tickTime
            log.info("tick time: $tickTime")
            glass.level = level
        }
    }

    protected fun initCmd() {
        // Skips the automatic drop while the click sound is playing, and also when
        // actions.isReady("Down") returns true, leaving downward motion to the Down action
        // handling in that case. cmdProcessed is set here and again by update() after the run.
        cmd = Runnable {
            if (isClickPlaying()) {
                return@Runnable
            }

            // reaction for down-action, if not fast-down pressed
            if (!actions.isReady("Down")) {
                val moveFigureResult = glass.moveGlassFigure(MOVE_DOWN)
                doRoutineAfterAction(moveFigureResult)
                cmdProcessed = now()
            }
            // Runs after every tick, including skipped ones, so level changes are still picked up
            // while drops are held back.
            updateCmdTickTime()
        }
    }

    /**
     * Saves first, then leaves for the main menu; a failed save is logged and the exit still
     * happens.
     */
    protected open fun onExitButton() {
        // Auto-save snapshot only for local games
        try {
            if (!isNetworkGame() && !glass.isFinished()) {
                this.saveCurrentGameSnapshot()
            }
        } catch (e: Exception) {
            log.error("Failed to save snapshot on Exit press", e)
        }
        onMainMenu()
    }

    /**
     * Tetris bases screen exit (Dialog exit workflow)
     */
    protected fun exitWindow(): Container {
        // The button's label comes from msgs.toExit, and pressing it runs the overridable
        // onExitButton.
        val exitWindow = win(EXIT_WINDOW)
        val exitButton = addButtonWithoutInsets(exitWindow, msgs.toExit) {
            onExitButton()
        }
        exitButton.fontSize = FONT_INFO_LABEL
        setButtonGray(exitButton)
        return exitWindow
    }

    /**
     * Builds the top bar from three child windows: the score window in the first slot, time at
     * index 1 and exit at index 2. The bar is as wide as the screen minus the side insets and one
     * label plus two default insets high. It is anchored at the top left inside the insets,
     * because Lemur panels grow downward from their translation.
     */
    protected fun initTopWindow() {
        // Top window, initialized with common bases

        val topWindow = win(TOP_WINDOW)
        val height = camera.height
        val width = camera.width
        log.info("camera.height: {}, application.height: {}", camera.height)
        insets()
        topWindow.setPreferredSize(
            Vector3f(
                width.toFloat() - tetris.insetLeft - tetris.insetRight, FONT_INFO_LABEL + 2 * INSETS_DEFAULT, 1f
            )
        )
        topWindow.setLocalTranslation(tetris.insetLeft.toFloat(), height.toFloat() - tetris.insetTop, 0f)

        val timeWindow = win(TIME_WINDOW)
        val scoreWindow = win(SCORE_WINDOW)
        scoreWindow.setLayout(SpringGridLayout(Axis.X, Axis.Y))

        // Shows "    0" at start; updateScore replaces it with the same format.
        val scoreStrFull = scoreFormat.format(0)
        this.scoreTitle = addLabel(scoreWindow, scoreStrFull)
        scoreTitle.color = ColorRGBA.White

        // Score info labels
        this.scores4clearedLine = addLabel(scoreWindow, "")
        scores4clearedLine.color = ColorRGBA.Yellow
        scores4clearedLine.fontSize = FONT_INFO_LABEL

        this.scores4combo = addLabel(scoreWindow, "")
        scores4combo.color = ColorRGBA.Blue
        scores4combo.fontSize = FONT_INFO_LABEL

        topWindow.addChild(scoreWindow)

        // Time left
        val timeStr = TetrisUtils.formatTime(LocalTime.ofSecondOfDay(0))
        this.timeValueLbl = addLabel(timeWindow, timeStr)
        topWindow.addChild(timeWindow, 1)

        // exit
        val exitWin = exitWindow()
        topWindow.addChild(exitWin, 2)

        // Add the window to the GUI Node
        guiNode.attachChild(topWindow)
    }

    /**
     * Works in whole seconds from wall clock minus startTime; because pauses move startTime
     * forward, paused time is not counted. Example: a 180,000 ms game started at 100,000, checked
     * at 165,400, gives 65 s elapsed and 115 s left, shown as 1 minute 55. Once negative, the time
     * left is shown as zero.
     */
    protected fun updateTime() {
        // Calculate seconds left only (no milliseconds)
        val now = System.currentTimeMillis()
        val timeFromStartS = (now - glass.startTime) / 1000

        val timeLeftS = (settings.gameDurationMs / 1000) - timeFromStartS

        // Convert to LocalTime for formatting
        val localTime = if (timeLeftS >= 0) {
            val minutes = (timeLeftS / 60).toInt()
            val seconds = (timeLeftS % 60).toInt()
            LocalTime.of(0, minutes, seconds)
        } else {
            LocalTime.ofSecondOfDay(0)
        }
        val timeLeftStr = TetrisUtils.formatTime(localTime)

        // check for timeout
        if (timeFromStartS >= (settings.gameDurationMs / 1000)) {
            // The timeout check runs here, and update() calls this only after a gravity tick, so
            // the end is detected at tick granularity.
            doFinishGame()
        }

        // Label changes are queued on the application thread with enqueue and applied on a later
        // frame. The colour and size thresholds are checked in order: 10 s or less, then 30 s or
        // less, then normal.
        tetris.enqueue {
            timeValueLbl.text = timeLeftStr

            // change time color depending on the time left
            if (timeLeftS <= 10L) {
                // last 10 seconds - red and bold
                timeValueLbl.color = ColorRGBA.Red
                timeValueLbl.fontSize = FONT_INFO_LABEL * 1.25f
            } else if (timeLeftS <= 30L) {
                // last 30 seconds - orange
                timeValueLbl.color = UI_COLOR_ORANGE
                timeValueLbl.fontSize = FONT_INFO_LABEL
            } else {
                // normal time - white
                timeValueLbl.color = ColorRGBA.White
                timeValueLbl.fontSize = FONT_INFO_LABEL
            }

        }
    }

    /**
     * Reads every score value on the calling thread and applies them in one queued block, so the
     * labels show a consistent set. The line and combo bonus labels are filled only when the last
     * increment was positive, and each one separately only if its own part is positive.
     */
    protected fun updateScore() {
        val currentScore = glass.currentScore
        val scoreStr = scoreFormat.format(currentScore)
        val scoreIncrement = glass.lastScoreIncrement
        val baseScoreIncrement = glass.lastBaseScoreIncrement
        val comboBonus = glass.lastComboBonus
        val crackBonus = glass.lastCrackBonus

        tetris.enqueue {
            scoreTitle.text = scoreStr
            scoreTitle.color = ColorRGBA.White

            // Show score increment details (immediately, all at once)
            if (scoreIncrement > 0) {
                // General +score (lines cleared)
                if (baseScoreIncrement > 0) {
                    scores4clearedLine.text = " +$baseScoreIncrement"
                } else {
                    scores4clearedLine.text = ""
                }

                // Combo bonus +score (if any)
                if (comboBonus > 0) {
                    scores4combo.text = " +$comboBonus"
                } else {
                    scores4combo.text = ""
                }
            } else {
                // Clear increments if no score gained
                scores4clearedLine.text = ""
                scores4combo.text = ""
            }

            // Update high score preview (only for local games still running; after game over the
            // score is already in the table and the game-over screen shows the place)
            if (!isNetworkGame() && !glass.isFinished()) {
                // Runs inside the queued block, so the preview reads and loads the table on the
                // application thread each time the score is shown.
                updateHighScorePreview(currentScore)
            }
        }
    }

    /**
     * Loads the table for this duration and figure set and appends a zero-time entry for the live
     * score. It sorts by score, highest first, and takes the 1-based place of that entry. Example:
     * scores 900, 700 and 500 with a live 600 sort to 900, 700, 600, 500, so the place is 3. An
     * empty table shows nothing, and failures are only logged.
     */
    private fun updateHighScorePreview(currentScore: Long) {
        try {
            val gameDuration = settings.gameDurationMinutes
            val usedAdvancedFigures = settings.useNonStandardFigures
            val highScores = highScoreStore.loadHighScoresForConfiguration(gameDuration, usedAdvancedFigures)

            if (highScores.entries.isEmpty()) {
                // No high scores yet, don't show preview
                return
            }

            // Create a temporary high score table with current score for display
            val tempEntries = highScores.entries.toMutableList()
            // gameTimeMs 0 and the current timestamp mark this as a preview-only entry; it is
            // never written back to the store.
            val currentEntry = HighScoreEntry(
                score = currentScore,
                gameTimeMs = 0,
                timestamp = System.currentTimeMillis(),
                usedAdvancedFigures = usedAdvancedFigures,
                gameDurationMinutes = gameDuration,
                startingLevel = settings.startingLevel
            )
            tempEntries.add(currentEntry)
            if (tempEntries.size > 1) {
                tempEntries.sortByDescending { it.score }
            }

            // Find current player's position (get first matching entry if multiple exist after sorting)
            val currentPosition = tempEntries.indexOfFirst { it.score == currentScore && it.timestamp == currentEntry.timestamp }
            val playerPlace = currentPosition + 1 // Convert to 1-based indexing

            displayHighScorePreview(playerPlace, currentScore, tempEntries)

        } catch (e: Exception) {
            log.error("Failed to update highscore preview", e)
        }
    }

    /**
     * Creates the window only once; later calls reuse it until hideHighScorePreview drops it.
     * Example: with a 1080 px wide camera, afterGlassX 800 and a 40 px cell, x is 780 and the
     * width is min(300, 320) = 300, with height 160 placed one cell below the next-figures area.
     */
    private fun createHighScorePreviewWindow() {
        try {
            if (highScorePreviewContainer == null) {
                highScorePreviewContainer = win(HIGHSCORE_PREVIEW_WINDOW)
                val cellSize = drawer.calculateCellSize()
                val nextX = drawer.afterGlassX
                // Width is capped at eight cells and at the room left on screen right of the
                // window's x (previewX below).
                val windowWidth = min(camera.width.toFloat() - (nextX - 0.5f*cellSize), cellSize * 8)
                val windowHeight = cellSize * 4 // width/height ratio 8/4
                highScorePreviewContainer!!.preferredSize = Vector3f(windowWidth, windowHeight, 0f)
                
                // Position the preview window below the next figures
                val previewX = nextX - 0.5f*cellSize
                val previewY = drawer.getNextFiguresEndY() - cellSize
                
                highScorePreviewContainer!!.localTranslation = Vector3f(previewX, previewY, 0f)
                guiNode.attachChild(highScorePreviewContainer!!)
            }
        } catch (e: Exception) {
            log.error("Failed to create highscore preview", e)
        }
    }

    private fun displayHighScorePreview(currentPlayerPosition: Int, currentScore: Long, allScores: List<HighScoreEntry>) {
        // Place 1 means nobody is above the player, and a place of 0 would come from a failed
        // lookup (index -1 + 1), so both hide the window instead of showing it.
        if (currentPlayerPosition <= 1) {
            // If player is first, don't show preview
            hideHighScorePreview()
            return
        }

        createHighScorePreviewWindow()

        // Clear existing preview labels
        highScorePreviewLabels.forEach { highScorePreviewContainer!!.removeChild(it) }
        highScorePreviewLabels.clear()

        // Get the three results above current player
        val aboveScores = allScores.take(currentPlayerPosition - 1) // Take results above player
        // Example: at place 6, the first five entries are taken and their last three shown;
        // placeNumber = 6 - 3 + index gives 3, 4 and 5. At place 3 only two entries exist above,
        // so places 1 and 2 are shown.
        val displayScores = aboveScores.takeLast(3) // Take up to 3 results closest to player

        displayScores.forEachIndexed { index, scoreEntry ->
            val placeNumber = currentPlayerPosition - displayScores.size + index
            val targetScore = scoreEntry.score
            val difference = targetScore - currentScore

            // Android leaves out the gap to each score, which keeps the label within the narrower
            // window.
            val previewText = if (isAndroid()) {
                "$placeNumber. $targetScore"
            } else {
                "$placeNumber. $targetScore (+$difference)"
            }

            val previewLabel = addLabel(highScorePreviewContainer!!, previewText)

            // Color based on position
            when (placeNumber) {
                1 -> previewLabel.color = HIGHSCORE_COLOR_FIRST_PLACE
                2 -> previewLabel.color = HIGHSCORE_COLOR_SECOND_PLACE

                3, 4, 5, 6, 7, 8, 9, 10 -> previewLabel.color = HIGHSCORE_COLOR_TOP_TEN
                else -> previewLabel.color = HIGHSCORE_COLOR_OTHER
            }
            if (isAndroid()) {
                previewLabel.fontSize = FONT_INFO_TINY_ANDROID
            } else {
                previewLabel.fontSize = FONT_INFO_TINY
            }
            highScorePreviewLabels.add(previewLabel)
        }
    }

    /**
     * Hide the high score preview window
     */
    private fun hideHighScorePreview() {
        log.debug("hideHighScorePreview")
        highScorePreviewContainer?.let { container ->
            highScorePreviewLabels.forEach { label ->
                container.removeChild(label)
            }
            highScorePreviewLabels.clear()
            guiNode.detachChild(container)
            highScorePreviewContainer = null
        }
    }

    /**
     * Draw on-screen control buttons for the current control set
     */
    fun drawButtons() {
        // With NONE no buttons are created, so the buttons set stays empty and touches hit
        // nothing. Each button that the layout returns is wired to onAction with the same action
        // names as the keyboard mappings, so touch and keys share one path; the drop button sends
        // Down_Hard.
        if (currentControlSet == ControlSet.NONE) {
            log.info("Control set is NONE, skipping button drawing")
            return
        }

        log.info("Drawing buttons for control set: ${currentControlSet.displayName}")

        val screenWidth = tetris.camera.width
        val screenHeight = tetris.camera.height

        val layout = ControlLayoutCalculator.calculateLayout(
            currentControlSet,
            screenWidth.toFloat(),
            screenHeight.toFloat(),
            tetris.insetLeft.toFloat(),
            tetris.insetRight.toFloat(),
            tetris.insetBottom.toFloat()
        )

        // Draw buttons based on layout configuration
        layout.rotateButton?.let { pos ->
            val button = CircleButton("rotateButton", pos.x, pos.y, pos.radius) { press ->
                onAction("Rotate", press)
            }
            circleButtonHelper.drawButton(button, ButtonType.ROTATE)
        }

        layout.leftButton?.let { pos ->
            val button = CircleButton("leftButton", pos.x, pos.y, pos.radius) { press ->
                onAction("Left", press)
            }
            circleButtonHelper.drawButton(button, ButtonType.LEFT)
        }

        layout.rightButton?.let { pos ->
            val button = CircleButton("rightButton", pos.x, pos.y, pos.radius) { press ->
                onAction("Right", press)
            }
            circleButtonHelper.drawButton(button, ButtonType.RIGHT)
        }

        layout.downButton?.let { pos ->
            val button = CircleButton("downButton", pos.x, pos.y, pos.radius) { press ->
                onAction("Down", press)
            }
            circleButtonHelper.drawButton(button, ButtonType.DOWN)
        }

        layout.dropButton?.let { pos ->
            val button = CircleButton("dropButton", pos.x, pos.y, pos.radius) { press ->
                onAction("Down_Hard", press)
            }
            circleButtonHelper.drawButton(button, ButtonType.DOWN_FAST)
        }
    }

    protected open fun initFiguresAndGlass() {
        val figures = DefGlassSizes.loadFigures(settings.useNonStandardFigures)
        initGlass(figures)
    }


    protected fun getCurrentControlSet(): ControlSet {
        return currentControlSet
    }

    protected fun setCurrentControlSet(controlSet: ControlSet) {
        currentControlSet = controlSet
    }

    /**
     * Set the control set
     */
    fun setControlSet(controlSet: ControlSet) {
        // Only stores the set and logs it. Buttons already drawn and the set the drawer received
        // when it was built are left unchanged by this call.
        currentControlSet = controlSet

        log.info("Control set changed to: ${controlSet.displayName}")
    }

    /**
     * Cycle to the next control set
     */
    fun cycleControlSet() {
        // Steps through the enum in declaration order; from the last set it wraps back to the
        // first.
        val allSets = ControlSet.values()
        val currentIndex = allSets.indexOf(currentControlSet)
        val nextIndex = (currentIndex + 1) % allSets.size
        setControlSet(allSets[nextIndex])
        log.info("Cycled to control set: ${currentControlSet.displayName}")
    }

    /**
     * Load the stored control set
     */
    private fun loadControlSet() {
        // The stored ordinal is read from localStore; a missing or non-Int value keeps the
        // platform default. A connected real gamepad then forces NONE, whatever was stored.
        val savedOrdinal = tetris.jas.localStore.get("tetris_control_set") as? Int
        if (savedOrdinal != null) {
            currentControlSet = ControlSet.fromOrdinal(savedOrdinal)
        }
        // A physical gamepad supersedes the on-screen controls.
        val realPads = GamepadInputDiscovery.realGamepads(tetris.inputManager.joysticks ?: emptyArray())
        if (realPads.isNotEmpty() && currentControlSet != ControlSet.NONE) {
            log.info("Real gamepad(s) detected ({}); overriding controlSet {} -> NONE", realPads.size, currentControlSet)
            currentControlSet = ControlSet.NONE
        }
    }

    /**
     * Called when the state becomes active
     */
    override fun onEnable() {
        // Remember if floating figures state was enabled
        val floatingState = stateManager.getState(TetrisFloatingFiguresState::class.java)
        // Captured when the game screen is enabled; the lookup and the read assume the
        // floating-figures state is attached to the state manager.
        floatingStateEnabled = floatingState.isEnabled

        // Load control set
        loadControlSet()

        // Create high score store
        highScoreStore = EnhancedHighScoreStore(localStore)

        // Initialize audio nodes
        audioClick = AudioNode(tetris.assetManager, "sounds/click1.wav", AudioData.DataType.Buffer)
        // Sounds are loaded as fully buffered data before any game code can call playClick or
        // playShrink, and before isClickPlaying reads the click's duration.
        audioClick.setVolume(0.2f)

        audioShrink = AudioNode(tetris.assetManager, "sounds/impact.wav", AudioData.DataType.Buffer)
        audioShrink.setVolume(0.3f)

        audioGlassCrack = AudioNode(tetris.assetManager, "sounds/glass_crack.wav", AudioData.DataType.Buffer)
        audioGlassCrack.setVolume(0.4f)

        audioGlassBroke = AudioNode(tetris.assetManager, "sounds/glass_broke.wav", AudioData.DataType.Buffer)
        audioGlassBroke.setVolume(0.4f)

        // Initialize circle buttons helper
        circleButtonHelper = CircleButtonHelper(tetris.assetManager, guiNode)

        // Draw upper window with score and time
        initTopWindow()

        // Determine saved state and restoring flag early (may be null for fresh start)
        val saved = getSavedState()
        // Decided once, before anything is built; the same saved value is used for the replay
        // choice and by restoreOrStart, so both agree on whether this is a restore.
        val restoring = (saved != null)

        // Show initializing overlay if restoring from snapshot
        var loadingWin: com.simsilica.lemur.Container? = null
        if (restoring) {
            try {
                // The overlay is best-effort: if the dialogs cannot be created yet, the restore
                // goes ahead without it, and maybeHideLoadingWindow skips a null window.
                loadingWin = getOrCreateWindow("loading_window", msgs.initializing, false, true)
                centerDec(loadingWin)
            } catch (_: Exception) { /* ignore if dialogs not initialized yet */ }
        }

        // Initialize replay recorder if enabled and not a network game
        if (settings.replayEnabled && !isNetworkGame()) {
            // The recorder must exist before initCoreGameObjects, because initGlass passes it into
            // the Glass constructor. A resume carries on the saved events from elapsedMs, while a
            // snapshot without events starts a new recording.
            replayRecorder = ReplayRecorder()
            if (saved == null) {
                // Fresh start
                replayRecorder!!.startRecording(settings)
            } else {
                // Resuming from a saved game
                val events = saved.replayEvents
                if (events != null && events.isNotEmpty()) {
                    replayRecorder!!.resumeRecording(settings, events, saved.elapsedMs)
                } else {
                    // Save without events, start fresh
                    replayRecorder!!.startRecording(settings)
                }
            }
        }

        // Initialize figures and glass (overridden by subclasses)
        initCoreGameObjects()

        // Draw glass and figure
        initialDrawGlass()

        // Initialize first figure, glass timers or restore
        restoreOrStart(saved)

        // circle buttons
        setupControlsAndInput()

        // Start executor
        startGameLoopExecutors()

        // Hide initializing overlay
        maybeHideLoadingWindow(loadingWin)

        // Update content description for accessibility with current game status
        updateA11yContentDescription()
    }

    /**
     * The glass and drawer must be built first, because the flying-cell callbacks go to the glass.
     * The flying cells node hangs under glassNode, so removing glassNode also removes the
     * animations.
     */
    protected fun initCoreGameObjects() {
        // figures and glass
        initFiguresAndGlass()
        flyingCellsManager = FlyingCellsManager(flyingCellsNode, tetris.materialStore)
        glassNode.attachChild(flyingCellsNode)
    }

    private fun initialDrawGlass() {
        // draw glass and figure
        drawer.drawGlass()
    }

    /**
     * Clears the temporary replay store on both paths. A successful restore redraws everything and
     * then deletes the snapshot, so it is used only once. If it fails, the error is logged and
     * play continues with whatever the glass held. A fresh start spawns the first figure before
     * stamping startTime.
     */
    private fun restoreOrStart(saved: com.valmeza.tetris.saved.SavedGameState?) {
        // Clear any temporary replay data from previous games
        TemporaryReplayStore.clearTemporary()
        if (saved != null) {
            try {
                restoreFromSaved(saved)
                drawer.drawGlass()
                drawer.drawGlassFigure()
                drawer.drawNexts()
                // clear saved snapshot as it's used for the restored game now
                SavedGameManager.withPrefix(localStore).clear()
            } catch (e: Exception) {
                log.error("Failed to restore from saved state", e)
                // fallback: do nothing
            }
        } else {
            initFigure(glass)
            log.info("restoreOrStart")
            glass.startTime = System.currentTimeMillis()
            log.info(
                "start time: {}, end time: {}", glass.startTime, glass.endTime
            )
        }
    }

    private fun setupControlsAndInput() {
        drawButtons()
        initInput()
    }

    /**
     * No thread is started; this only builds the cmd and repeatableMoveFigure runnables, which
     * update() runs on the render thread by comparing timestamps.
     */
    private fun startGameLoopExecutors() {
        startExecutor()
    }

    private fun maybeHideLoadingWindow(loadingWin: com.simsilica.lemur.Container?) {
        if (loadingWin != null) {
            try { hide(loadingWin) } catch (_: Exception) {}
        }
    }

    /**
     * Update content description for accessibility
     */
    private fun updateA11yContentDescription() {
        val description = "${msgs.time}\n ${msgs.score}"
        updateContentDescription(description)
    }

    /**
     * Generate figure provider for given figures and seed
     * Common logic used by different implementations
     */
    protected fun generateFigureProvider(figures: List<FigureThe>, figuresSeed: Long): FigureProvider {
        // The figure sequence is driven by a RandomGenerator seeded with figuresSeed. The provider
        // uses the default glass size, the same size initGlassBase gives the glass.
        log.info("Generating figures with seed: $figuresSeed")
        val figuresGenerator = RandomGenerator(figuresSeed)
        return RandomFigureProvider(
            figures,
            DefGlassSizes.DEF_WIDTH,
            DefGlassSizes.DEF_HEIGHT,
            figuresGenerator
        )
    }

    /**
     * Initialize glass with common settings and event handlers
     * Common logic used by different implementations
     */
    protected fun initGlassBase(
        figures: List<FigureThe>, 
        isNetworkGame: Boolean, 
        figureProvider: FigureProvider,
        replayRecorder: ReplayRecorder? = null
    ) {
        // Sets the lateinit glass and drawer, so this must run before update(), input handling or
        // any drawing. The glass is given the default size, the starting level, the level
        // duration, the score manager, both flying-cell callbacks and the optional recorder. The
        // drawer receives the screen size, the network flag, the current control set and the
        // insets, and then glassNode is attached to the GUI.
        val cam = tetris.camera

        // Create ScoreManager
        val scoreManager = ScoreManagerFactory.createScoreManager()

        glass = Glass(
            DefGlassSizes.DEF_WIDTH,
            DefGlassSizes.DEF_HEIGHT,
            settings.startingLevel,
            figures,
            DefGlassSizes.LEVEL_DURATION,
            figureProvider,
            scoreManager,
            this::createFlyingCell,
            this::createMiniFlyingCells,
            replayRecorder
        )

        glass.nextFiguresCount = settings.nextFiguresCount
        // The glass keeps the game length in seconds, so 3 minutes becomes 180.
        glass.gameDurationSeconds = settings.gameDurationMinutes * 60

        // Create drawer with settings
        drawer = GlassDrawer(
            glassNode,
            glass,
            tetris.materialStore,
            Coo(cam.width, cam.height),
            isNetworkGame,
            currentControlSet,
            GlassDrawer.Insets(
                tetris.insetLeft,
                tetris.insetTop,
                tetris.insetRight,
                tetris.insetBottom
            )
        )

        guiNode.attachChild(glassNode)
    }

    protected open fun initGlass(figures: List<FigureThe>) {
        // Use generator-based provider (random sequence) for regular games
        val figureProvider: FigureProvider = generateFigureProvider(figures, settings.generatorSeed)

        // Regular games pass false for the network flag and use the seed from settings; the
        // recorder is whatever onEnable created, which may be null.
        initGlassBase(figures, false, figureProvider, replayRecorder)
    }

    protected fun setEndGameDone(flag: Boolean) {
        endGameDone = flag
    }

    protected fun getEndGameDone(): Boolean {
        return endGameDone
    }

    /**
     * Deletes the snapshot first, so an ended game can never be resumed. endGameDone and endTime
     * are set before the subclass hook runs.
     */
    private fun doFinishGame() {
        // Clear saved snapshot when finishing the game
        SavedGameManager.withPrefix(localStore).clear()

        val finalScore = glass.currentScore
        log.info("game over, score: {}", finalScore)

        setEndGameDone(true)
        glass.endTime = System.currentTimeMillis()

        // Delegate final navigation logic to subclasses
        doEndGame(finalScore)
    }

    /**
     * Finalize the game flow; subclasses may override.
     * The base class performs any common pre-end processing (like clearing saved state).
     */
    protected open fun doEndGame(finalScore: Long) {
        // The work is queued on the application thread: the GUI is hidden, the high score is
        // saved, and then the game-over state is attached with the timestamp of the saved entry.
        // cleanSettings keeps only level, duration, figure set and preview count; every other
        // setting takes the constructor default.
        log.info("doEndGame")
        // Navigate to TetrisGameOverState to show game over window
        application.enqueue {
            log.info("doEndGame.enqueue")
            hideAll()
            // Save high score first, before transitioning
            val gameOverTimestamp = saveHighScore(finalScore)
            
            // Create clean game settings without advanced gameplay features
            val cleanSettings = TetrisGameSettings(
                startingLevel = settings.startingLevel,
                gameDurationMinutes = settings.gameDurationMinutes,
                useNonStandardFigures = settings.useNonStandardFigures,
                nextFiguresCount = settings.nextFiguresCount
            )
            val gameOverState = TetrisGameOverState(
                cleanSettings,
                finalScore,
                gameOverTimestamp
            )
            attachState(gameOverState)
        }
    }

    /**
     * Save high score to local storage
     * Common logic used by different implementations
     * @return timestamp of saved high score
     */
    protected fun saveHighScore(finalScore: Long): Long {
        // Loads the table for this configuration, fills in the duration statistic, stops the
        // replay and decides whether the score qualifies before adding it. It then adds and saves
        // the entry. On any failure it logs and returns the current time, which matches no stored
        // entry.
        try {
            val highScoreTable = highScoreStore.loadHighScoresForConfiguration(settings.gameDurationMinutes, settings.useNonStandardFigures)
            // Use a single timestamp for both high score entry and replay
            val gameTimestamp = System.currentTimeMillis()

            // Update glass.gameDuration in statistics before saving
            try {
                // Whole seconds of in-game time, with integer division and clamped at zero;
                // 125,900 ms becomes 125.
                val durationSec = maxOf(glass.inGameTime() / 1000, 0L)
                glass.statistics.gameDuration = durationSec
            } catch (e: Exception) {
                log.error("Failed to set game duration in statistics", e)
            }

            // Prepare replay first (if enabled)
            val replay = replayRecorder?.stopRecording(finalScore, glass.statistics)

            // Decide if this is a high score BEFORE adding to table
            val currentEntries = highScoreTable.entries.filter {
                // The table is already loaded for this configuration; this filter counts only
                // entries that match it exactly.
                it.gameDurationMinutes == settings.gameDurationMinutes &&
                it.usedAdvancedFigures == settings.useNonStandardFigures
            }

            // Example: a full table whose lowest score is 1,000 rejects a score of 1,000 but
            // accepts 1,001, because the new score must be strictly higher than at least one
            // entry. While the table has fewer than MAX_ENTRIES entries, every score qualifies.
            val isTop30Before = if (currentEntries.size < HighScoreTable.MAX_ENTRIES) {
                // No limit yet, so we'll be in the table
                true
            } else {
                // Table is full, check if our score can beat the lowest
                currentEntries.any { it.score < finalScore }
            }

            // The replay is attached to the stored entry only when the score qualified; otherwise
            // it goes to temporary storage below.
            val gameOverHighScore = HighScoreEntry(
                score = finalScore,
                gameTimeMs = glass.inGameTime(),
                timestamp = gameTimestamp,
                usedAdvancedFigures = settings.useNonStandardFigures,
                gameDurationMinutes = settings.gameDurationMinutes,
                startingLevel = settings.startingLevel,
                statistics = glass.statistics,
                replayData = if (isTop30Before) replay else null
            )

            // Now add to high scores
            highScoreTable.addScore(gameOverHighScore)

            // Save updated high scores
            highScoreStore.saveHighScores(highScoreTable)

            // Save non-qualifying replays to temporary storage (for potential later save)
            if (replay != null && !isTop30Before) {
                TemporaryReplayStore.saveTemporary(replay)
                log.info("Replay saved to temporary storage (score: {})", finalScore)
            }

            log.info("High score saved: {}", gameOverHighScore)
            return gameTimestamp
        } catch (e: Exception) {
            log.error("Failed to save high score", e)
            return System.currentTimeMillis()
        }
    }

    /**
     * Public access to the timers that update() compares with now. For example, moving
     * cmdProcessed forward by 500 ms delays the next gravity tick by the same amount.
     */
    fun setCmdProcessed(timestamp: Long) {
        cmdProcessed = timestamp
    }

    fun getCmdProcessed(): Long {
        return cmdProcessed
    }

    fun setCmdIntervalTime(time: Long) {
        cmdIntervalTime = time
    }

    fun getCmdIntervalTime(): Long {
        return cmdIntervalTime
    }

    fun setRepeatableMoveFigureProcessed(timestamp: Long) {
        repeatableMoveFigureProcessed = timestamp
    }

    fun getRepeatableMoveFigureProcessed(): Long {
        return repeatableMoveFigureProcessed
    }

    fun getDrawGlassIntervalTime(): Long {
        return drawGlassIntervalTime
    }

    fun getDrawGlassProcessed(): Long {
        return drawGlassProcessed
    }

    fun setDrawGlassProcessed(timestamp: Long) {
        drawGlassProcessed = timestamp
    }

    protected fun initRepeatableMoveFigure() {
        // update() runs this about every 10 ms. For each allowed action, actions.process decides
        // whether it fires now, and only names found in mapActionMove become moves, so held Left,
        // Right and Down repeat while other names are ignored here.
        repeatableMoveFigure = Runnable {
            for (action in actions.allowedActions) {
                actions.process(action) {
                    val d = mapActionMove[action]
                    if (d != null) {
                        val moveFigureResult = glass.moveGlassFigure(d)
                        doRoutineAfterAction(moveFigureResult)
                    }
                }
            }
        }
    }

    /**
     * Must run before the first update(), which calls both runnables; onEnable calls it after
     * restoreOrStart.
     */
    protected fun startExecutor() {
        initCmd()
        initRepeatableMoveFigure()
    }

    protected fun initFigure(glass: Glass) {
        // When nextFigure returns false nothing is drawn and initFigureProcessed is left
        // unchanged.
        val figureStatus = glass.nextFigure()
        if (figureStatus) {
            drawer.drawGlassFigure()
            drawer.drawNexts()
            initFigureProcessed = true
        }
    }

    protected fun cleanupInput() {
        // Deletes the Rotate, Left, Right and Down mappings and removes the listeners registered
        // in initInput, so a disabled state no longer receives those events.
        tetris.inputManager.let {
            it.deleteMapping("Rotate")
            it.deleteMapping("Left")
            it.deleteMapping("Right")
            it.deleteMapping("Down")
            
            // Remove listeners
            it.removeListener(actionListener)
            it.removeRawInputListener(rawListener)
        }
    }

    /**
     * Public method to dispatch a game action from external input sources (e.g., physical gamepads).
     * Mirrors the internal key action handling.
     */
    open fun dispatchGameAction(name: String, keyPressed: Boolean) {
        // Finished games ignore external input here, the same check the key listener makes before
        // calling onAction.
        if (glass.isFinished()) return
        onAction(name, keyPressed)
    }

    /**
     * Called method when action performed.
     *
     * @param name      action
     * @param keyPressed is pressed
     */
    protected fun onAction(name: String, keyPressed: Boolean) {
        // Input is recorded before the pause check, so the replay also holds presses that were
        // ignored while paused. A release disables the action. Rotate acts once per press with no
        // repeat, while other names move once, inside the cock callback, only if ActiveActions
        // allows them.
        replayRecorder?.recordInput(name, keyPressed)

        // Ignore input when paused
        if (isPaused) {
            return
        }

        // pressed / not pressed anything
        if (!keyPressed) {
            actions.disable(name)
        } else {
            if ("Rotate" == name) {
                // turn the figure over
                val moveFigureResult = glass.rotateFigure()
                doRoutineAfterAction(moveFigureResult)
            } else if (actions.isAllowed(name)) {
                actions.cock(name) {
                    when (name) {
                        "Down_Hard" -> {
                            // drop until touch (falling fast)
                            val moveFigureResult = glass.moveGlassFigureDownHard()
                            doRoutineAfterAction(moveFigureResult)
                        }
                        "Down" -> {
                            val moveFigureResult = glass.moveGlassFigure(MOVE_DOWN)
                            doRoutineAfterAction(moveFigureResult)
                        }
                        "Left" -> {
                            val moveFigureResult = glass.moveGlassFigure(MOVE_LEFT)
                            doRoutineAfterAction(moveFigureResult)
                        }
                        "Right" -> {
                            val moveFigureResult = glass.moveGlassFigure(MOVE_RIGHT)
                            doRoutineAfterAction(moveFigureResult)
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes each move result. OVER ends the game. FITTED plays the click, spawns the next figure
     * and redraws. MOVING redraws only the figure. SHRINKING redraws, spawns and plays the shrink
     * sound. Every path then refreshes the score.
     */
    private fun doRoutineAfterAction(moveFigureResult: MoveFigureResult) {
        when (moveFigureResult) {
            MoveFigureResult.OVER -> {
                // Pushing cmdProcessed back by the interval plus the sound length makes the next
                // update() tick at once. Example: now 50,000, interval 800 and a 0.2 s click give
                // 49,000, and 49,000 + 800 is already due.
                actions.disable("Down")
                //force 0 time and drop
                cmdProcessed = now() - cmdIntervalTime - (audioClick.audioData.duration * 1000).toLong()
                doFinishGame()
            }

            MoveFigureResult.FITTED -> {
                actions.disable("Down")
                //force 0 time and drop
                cmdProcessed = now() - cmdIntervalTime - (audioClick.audioData.duration * 1000).toLong()
                // The click is started before the next figure spawns, so isClickPlaying holds back
                // the first gravity step of the new figure.
                playClick()

                initFigure(glass)
                drawer.drawGlass()
            }

            MoveFigureResult.MOVING -> {
                drawer.drawGlassFigure()
            }

            MoveFigureResult.SHRINKING -> {
                actions.disable("Down")
                //force 0 time and drop
                cmdProcessed = now() - cmdIntervalTime - (audioClick.audioData.duration * 1000).toLong()

                // The glass is redrawn before initFigure, so the cleared rows appear before the
                // next figure is drawn over them.
                drawer.drawGlass()
                initFigure(glass)

                // It's a hack...
                val linesToCut = 1

                // With linesToCut fixed at 1, this repeats the OVER-style timer reset, using the
                // shrink sound's length, and playShrink stores 0 repeats.
                cmdProcessed = now() - cmdIntervalTime - (audioShrink.audioData.duration * 1000 * linesToCut).toLong()
                log.info("play shrink")
                playShrink(linesToCut)
            }

            else -> log.error("unsupported move result: $moveFigureResult")
        }

        // Update score and display all at once
        updateScore()
    }

    /**
     * Every action takes both the arrows and WASD, with C and Space for the hard drop. Each real
     * gamepad adds buttons 1 and 3 for rotate, 0 and 2 for hard drop, and 7 for exit. X cycles the
     * control set. Joysticks are scanned once, so pads connected later get no mappings in this
     * state.
     */
    protected open fun initInput() {
        tetris.inputManager.addMapping("Click", MouseButtonTrigger(MouseInput.BUTTON_LEFT))

        // Scan for physical joysticks once during initialization
        val joysticks = tetris.inputManager.joysticks ?: emptyArray()
        val gamepads = GamepadInputDiscovery.realGamepads(joysticks)


        // Initialize with base input mappings
        val rotateTriggers = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_UP), KeyTrigger(KeyInput.KEY_W))
        val leftTriggers = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_LEFT), KeyTrigger(KeyInput.KEY_A))
        val rightTriggers = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_RIGHT), KeyTrigger(KeyInput.KEY_D))
        val downTriggers = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_DOWN), KeyTrigger(KeyInput.KEY_S))
        val fallTriggers = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_C), KeyTrigger(KeyInput.KEY_SPACE))

        for (joystick in gamepads) {
            log.info("Found gamepad #{}: {}", joystick.joyId, joystick.name)
            rotateTriggers += JoyButtonTrigger(joystick.joyId, 1)
            rotateTriggers += JoyButtonTrigger(joystick.joyId, 3)
            fallTriggers += JoyButtonTrigger(joystick.joyId, 0)
            fallTriggers += JoyButtonTrigger(joystick.joyId, 2)
        }

        // Add combined input mapping after adding all button triggers
        tetris.inputManager.addMapping("Rotate", *rotateTriggers.toTypedArray())
        tetris.inputManager.addMapping("Left", *leftTriggers.toTypedArray())
        tetris.inputManager.addMapping("Right", *rightTriggers.toTypedArray())
        tetris.inputManager.addMapping("Down", *downTriggers.toTypedArray())
        tetris.inputManager.addMapping("Down_Hard", *fallTriggers.toTypedArray())

        // Add control set cycling
        tetris.inputManager.addMapping("CYCLE_CONTROL_SET", KeyTrigger(KeyInput.KEY_X))

        // Add gamepad Start button mapping for exit
        val gamepadExitTriggers = mutableListOf<Trigger>()
        for (joystick in gamepads) {
            // Button 7 of each real gamepad maps to exit; with no gamepad the GAME_EXIT mapping
            // and listener name are never added.
            gamepadExitTriggers += JoyButtonTrigger(joystick.joyId, 7) // Start button
        }

        // Only add GAME_EXIT mapping if gamepad exists
        if (gamepadExitTriggers.isNotEmpty()) {
            tetris.inputManager.addMapping(GAME_EXIT, *gamepadExitTriggers.toTypedArray())
        }

        // Configure input listener for pressed/not pressed keys
        actionListener = ActionListener { name, keyPressed, _ ->
            if (name == GAME_EXIT && keyPressed) {
                // Exit is handled before the finished check, so Start leaves even after game over;
                // a failing handler is logged and the event is consumed.
                try {
                    onExitButton()
                } catch (e: Exception) {
                    log.warn("GAME_EXIT (Start) handler failed", e)
                }
                return@ActionListener
            }

            // Once the game is finished, every other action, including cycling the control set, is
            // ignored.
            if (glass.isFinished()) {
                log.debug("game is finished, do not react on pressing")
                return@ActionListener
            }

            // Handle control set cycling
            if (name == "CYCLE_CONTROL_SET" && keyPressed) {
                cycleControlSet()
                return@ActionListener
            }

            onAction(name, keyPressed)
        }

        // Create click listener
        val clicker = object : OnClick {
            // A touch hits the first button whose centre lies within radius + 2 px. Example: a
            // button at (100, 100) with radius 40 is hit at (141, 100), a distance of 41. The
            // pointer id is stored so the matching release finds the button even if the finger
            // moved off it.
            override fun onClick(pointerId: Int, x: Float, y: Float) {
                if (glass.isFinished()) {
                    log.info("game is finished, do not react on click")
                    return
                }

                // Check buttons
                val btn = buttons.firstOrNull { Vector2f(x, y).distance(Vector2f(it.x, it.y)) <= it.r + 2 }

                // Acknowledge event
                btn?.let {
                    // action we should cash pointer id
                    it.pointers += pointerId
                    it.action.accept(true)
                }
                log.info("on click $x, $y")
            }

            override fun onRelease(pointerId: Int, x: Float, y: Float) {
                if (glass.isFinished()) {
                    log.info("game is finished, do not react on release")
                    return
                }
                // Release is matched by pointer id, not by position, so each finger releases only
                // the button it pressed.
                val btn = buttons.firstOrNull { it.pointers.contains(pointerId) }
                btn?.let {
                    it.pointers -= pointerId
                    it.action.accept(false)
                }
                log.info("on release $x, $y")
            }
        }

        // Set up raw input listener for click support
        rawListener = TetrisEventListener(clicker, isDesktop())
        // The raw listener passes touches and clicks to the clicker, with a flag that tells it
        // whether this is a desktop build.
        tetris.inputManager.addRawInputListener(rawListener)

        // The listener receives only these names; GAME_EXIT is added only when its mapping exists.
        val listenNames = mutableListOf(
            "Rotate",
            "Down",
            "Left",
            "Right",
            "Down_Hard",
            "CYCLE_CONTROL_SET"
        )
        if (gamepadExitTriggers.isNotEmpty()) {
            listenNames.add(GAME_EXIT)
        }
        tetris.inputManager.addListener(actionListener, *listenNames.toTypedArray())
    }

    /**
     * Each frame runs in a set order: guards, held-move repeats every 10 ms or more, the gravity
     * tick with clock and score refresh, crack handling, then the animations. Example: with
     * cmdIntervalTime 800 and cmdProcessed 10,000, the tick runs on the first frame where now is
     * at least 10,800.
     */
    override fun update(tpf: Float) {
        super.update(tpf)
        if (glass.isFinished()) {
            return
        }
        
        // Skip updates when paused
        if (isPaused) {
            return
        }

        val now = System.currentTimeMillis()

        if (repeatableMoveFigureProcessed + 10 <= now) {
            repeatableMoveFigure.run()
            repeatableMoveFigureProcessed = now
        }
        if (cmdProcessed + cmdIntervalTime <= now) {
            cmd.run()
            cmdProcessed = now
            
            // Update time display and score
            updateTime()
            updateScore() // Update score display when it changes
        }

        // Handle glass crack logic
        val crackResult = glass.updateCrackLogic()
        // Crack logic is checked every frame, outside the tick. Any change redraws the glass and
        // figure, and the sound depends on whether the glass cracked or broke.
        if (crackResult != CrackResult.NOTHING) {
            // Redraw glass to show visual changes
            drawer.drawGlass()
            drawer.drawGlassFigure()
            drawGlassProcessed = now
            
            // Play appropriate sound
            if (crackResult == CrackResult.CRACK) {
                audioGlassCrack.play()
            }
            
            if (crackResult == CrackResult.BROKE) {
                audioGlassBroke.play()
            }
        }

        // Update flying cells animation
        flyingCellsManager.updateFlyingCells(tpf)
        
        // Update fading animations
        drawer.updateFading()
    }

    /**
     * Tears down in order: every GUI child, the touch buttons, the input mappings and listeners,
     * the flying cells, the preview and then both game nodes. This leaves nothing to react after
     * the state is disabled.
     */
    override fun onDisable() {
        super.onDisable()
        
        // Detach all GUI node children and clear control set buttons
        val children = guiNode.children
        for (s in children) {
            guiNode.detachChild(s)
        }

        // Emptying the set also stops the touch hit test from finding any button.
        circleButtonHelper.buttons.clear()

        // Clean up input listeners and key bindings
        cleanupInput()
        
        // Clean up flying cells
        flyingCellsManager.cleanup()
        
        // Hide high score preview window
        hideHighScorePreview()
        
        // Clean up game nodes
        glassNode.detachAllChildren()
        // The nodes are emptied and detached but kept, since they are fields created with the
        // state and reused if it is enabled again.
        glassNode.removeFromParent()
        
        flyingCellsNode.detachAllChildren()
        flyingCellsNode.removeFromParent()

    }
    
    /**
     * Show statistics windows with game statistics
     */
    private fun showStatisticsWindow() {
        // Get current game statistics from glass
        val statistics = glass.statistics
        
        // The current time in the key prefix gives each call its own window keys.
        showStatisticsWindows(
            keyPrefix = "statistics_${System.currentTimeMillis()}",
            stats = statistics,
            totalScore = glass.currentScore,
            parentWindow = null,
            usedAdvancedFigures = settings.useNonStandardFigures
        )
    }
}
