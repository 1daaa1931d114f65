/*
 * Drives the app headless through AppTestBase: each test wipes the .tetris folder in the user's
 * home, seeds a DefTetrisDesktopLocalStore with settings, high scores or a saved game, starts the
 * app, then clicks Lemur buttons by their text and reads back labels, attached states and the
 * store. Every scene read and click goes through onApp or awaitOnApp so it runs on the render
 * thread, and awaitOnApp polls wherever a screen changes a frame later. Replays are attached in
 * place of the main menu. The recorded-game test first plays a Glass on the test thread, then
 * compares its board and earned score with the app's replay of it.
 */
package com.valmeza.tetris.ui

import com.jme3.bounding.BoundingBox
import com.jme3.scene.Geometry
import com.simsilica.lemur.Button
import com.simsilica.lemur.Label
import com.valmeza.app.ui.FontSettings
import com.valmeza.app.ui.JmeAppSettings
import com.valmeza.common.platform.BrowserOpener
import com.valmeza.common.platform.DesktopClipboard
import com.valmeza.common.store.DefTetrisDesktopLocalStore
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.HighScoreTable
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.GlassCell
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureType.HERO
import com.valmeza.tetris.logic.figure.FigureType.NOT_SET
import com.valmeza.tetris.logic.figure.FigureType.SMASHBOY
import com.valmeza.tetris.logic.figure.FigureType.TEEWEE
import com.valmeza.tetris.logic.figure.provider.FigureProvider
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.messages.MessagesService
import com.valmeza.tetris.replay.FigureLandEvent
import com.valmeza.tetris.replay.FigureSpawnEvent
import com.valmeza.tetris.replay.ReplayData
import com.valmeza.tetris.replay.ReplayPlayer
import com.valmeza.tetris.replay.ReplayRecorder
import com.valmeza.tetris.replay.ReplaySerializer
import com.valmeza.tetris.saved.GameStatistics
import com.valmeza.tetris.saved.SavedCell
import com.valmeza.tetris.saved.SavedFigureState
import com.valmeza.tetris.saved.SavedGameManager
import com.valmeza.tetris.saved.SavedGameState
import com.valmeza.tetris.ui.controls.ControlLayoutCalculator
import com.valmeza.tetris.ui.controls.ControlSet
import com.valmeza.tetris.ui.primitives.Circle
import com.valmeza.tetris.ui.states.TetrisAboutState
import com.valmeza.tetris.ui.states.TetrisControlSetState
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState
import com.valmeza.tetris.ui.states.TetrisGameOverState
import com.valmeza.tetris.ui.states.TetrisGameState
import com.valmeza.tetris.ui.states.TetrisGameStateBase.Companion.MOVE_LEFT
import com.valmeza.tetris.ui.states.TetrisGameStateBase.Companion.MOVE_RIGHT
import com.valmeza.tetris.ui.states.TetrisHighScoreReplayState
import com.valmeza.tetris.ui.states.TetrisHighScoreState
import com.valmeza.tetris.ui.states.TetrisMainMenuState
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.valmeza.tetris.ui.states.TetrisPrivacyPolicyState
import com.valmeza.tetris.ui.states.TetrisReplayState
import com.valmeza.tetris.ui.states.TetrisSettingsState
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_DEFAULT_DURATION_KEY
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_DEFAULT_LEVEL_KEY
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_FLOATING_FIGURES_KEY
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_LANGUAGE_KEY
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_NET_AT_START_KEY
import com.valmeza.tetris.ui.states.TetrisSettingsState.Companion.SETTINGS_NEXT_FIGURES_COUNT_KEY
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.util.function.Consumer

/**
 * The game as TetrisMain builds it, on jME's null context (AppTestBase).
 */
class TetrisUITest : AppTestBase() {

    /**
     * Collects every URL handed to the BrowserOpener stub in start, so a test can check what would
     * go to the browser without one opening.
     */
    private val opened = mutableListOf<String>()
    /**
     * One timestamp for the test, the base for high-score timestamps, the snapshot's saved and
     * lock times, and the fade in the recorded-game test.
     */
    private val now = System.currentTimeMillis()

    @BeforeEach
    fun cleanStore() {
        // Runs before each test so that nothing an earlier test stored under .tetris reaches the
        // app of the next one.
        File(System.getProperty("user.home"), ".tetris").deleteRecursively()
    }

    /** Starts the app on the stored settings (network at start off) and what prepare stores. */
    private fun start(prepare: (DefTetrisDesktopLocalStore) -> Unit = {}) {
        // Network at start off and English go in first; prepare runs after them and may override
        // either, as the German test does with the language.
        val store = DefTetrisDesktopLocalStore()
        store.put(SETTINGS_NET_AT_START_KEY, false)
        store.put(SETTINGS_LANGUAGE_KEY, "en")
        store.save()
        prepare(store)
        // The second save writes what prepare put; without it the app would start without the
        // seeded scores, saved game or settings.
        store.save()
        // A fresh instance loaded from disk, so the app sees only what was saved, not the
        // in-memory state of the store above.
        val localStore = DefTetrisDesktopLocalStore().apply { load() }
        val jas = JmeAppSettings(
            DesktopClipboard(), object : BrowserOpener { override fun open(url: String) { opened += url } }, Consumer { }, localStore, "test",
            FontSettings("fonts/west/west.fnt", "fonts/east/east3.fnt")
        )
        // Returns only once the main menu state is attached and enabled.
        startApp(jas)
    }

    /**
     * Wraps itself in onApp, so it can be called from the test thread; the trim keeps padding out
     * of comparisons.
     */
    private fun texts() = onApp { shown<Label>().map { it.text.trim() } }

    /**
     * Does not wait: the button must already be shown, else the AssertionError lists the texts
     * that are.
     */
    private fun click(text: String) {
        // Lemur's Button is a Label, so the button can be picked out of the shown labels by type.
        val button = onApp { shown<Label>().filterIsInstance<Button>().firstOrNull { it.text.trim() == text } }
        // button?.click() gives null when no button matched and Unit otherwise, so the elvis
        // throws only on a miss.
        onApp { button?.click() } ?: throw AssertionError("no button '$text' in ${texts()}")
    }

    /**
     * Null until the game state is attached, initialized and enabled.
     */
    private fun game(): TetrisGameState? = ready(TetrisGameState::class.java)

    /** The on-screen buttons of a control set at the test's screen size, as (x, y, radius). */
    private fun layoutOf(set: ControlSet) = ControlLayoutCalculator.calculateLayout(set, 1024f, 768f).run {
        // Laid out at 1024x768, the size startApp gives the app; listOfNotNull drops the buttons a
        // set leaves out, and the set form ignores their order.
        listOfNotNull(rotateButton, leftButton, rightButton, downButton, dropButton).map { Triple(it.x, it.y, it.radius) }.toSet()
    }

    /** Waits for the game that New Game's Start opens and gives its settings and on-screen buttons. */
    private fun startedGame() = awaitOnApp("game") {
        // Turns the game's buttons into the same (x, y, radius) triples as layoutOf, so the two
        // sets compare directly.
        game()?.let { g -> g.settings to g.buttons.map { Triple(it.x, it.y, it.r) }.toSet() }
    }

    /** Attaches a replay in place of the main menu, as the game over and high-score screens do. */
    private fun replay(data: ReplayData) = TetrisReplayState(data).also { state ->
        onApp {
            // The menu goes before the replay comes, both in one render-thread call, so no frame
            // shows both.
            app.stateManager.detach(app.stateManager.getState(TetrisMainMenuState::class.java))
            app.stateManager.attach(state)
        }
    }

    /** Cells of a hero, a teewee and a smashboy landing at 0.4 s, and at 16 s and 17 s of an 18 s replay. */
    private val threeFigures = ReplayData(events = listOf(
        FigureSpawnEvent(0, HERO, 0, 4, 18), FigureLandEvent(400, 0, 0, HERO, 0),
        FigureSpawnEvent(400, TEEWEE, 0, 4, 18), FigureLandEvent(16_000, 5, 0, TEEWEE, 0),
        FigureSpawnEvent(16_000, SMASHBOY, 0, 4, 18), FigureLandEvent(17_000, 8, 0, SMASHBOY, 0)
    ), totalDurationMs = 18_000, gameSettings = TetrisGameSettings(gameDurationMinutes = 5))

    /**
     * Drops lock times and keeps type and crack, so boards of runs started at different times
     * compare equal.
     */
    private fun Glass.board() = currentStack.map { row -> row.map { it.type to it.isCracked } }

    /**
     * Compared instead of currentScore between a played glass and its replay, whose clocks differ.
     */
    private fun Glass.earned() = currentScore - timescore()

    /** A game of 5 minutes stopped at elapsedMs, with a few cells, a falling teewee and two replay events. */
    private fun snapshot(elapsedMs: Long, level: Int, score: Long) = SavedGameState(
        now, TetrisGameSettings(gameDurationMinutes = 5, generatorSeed = 7), 11, 20, level, 3, elapsedMs, score, now - 5000,
        SavedFigureState(TEEWEE, 1, 4, 14),
        List(20) { y ->
            List(11) { x ->
                if (y == 0 && x != 5 || y == 1 && x < 3) SavedCell(HERO, now - 1000, x == 2) else SavedCell(NOT_SET, 0, false)
            }
        },
        GameStatistics(oneLineClears = 3),
        listOf(FigureSpawnEvent(0, HERO, 0, 4, 20), FigureLandEvent(900, 0, 0, HERO, 0))
    )

    /**
     * Reads through a fresh store on each call, so it sees what the app has saved since.
     */
    private fun savedGames() = SavedGameManager.withPrefix(DefTetrisDesktopLocalStore())

    @Test
    fun startsToTheMainMenuInEnglishAndExitEndsIt() {
        start()
        val msgs = app.msgs
        // Pins the English messages; the other assertions rely on the stored language.
        assertEquals("Tetris 5 min", msgs.title)
        val texts = texts()
        for (t in listOf(msgs.title, msgs.newGame, msgs.networkGame, msgs.highScore, msgs.settings, msgs.about, msgs.toExit)) {
            assertTrue(t in texts, "'$t' shown in $texts")
        }
        assertFalse(texts.any { it.contains(Messages.DEF) }, "no text left unset: $texts")

        // After Exit the context goes down within 10 s; stopApp then returns early, as the context
        // is no longer created.
        click(msgs.toExit)
        val until = System.currentTimeMillis() + 10_000
        while (app.context.isCreated && System.currentTimeMillis() < until) Thread.sleep(50)
        assertFalse(app.context.isCreated, "Exit stops the app")
    }

    @Test
    fun aboutOpensThePrivacyPolicyInTheBrowser() {
        start()
        val msgs = app.msgs
        click(msgs.about)
        awaitOnApp("about") { ready(TetrisAboutState::class.java) }
        click(msgs.privacyPolicy)
        awaitOnApp("privacy policy") { ready(TetrisPrivacyPolicyState::class.java) }
        click(msgs.inBrowser)
        // Exactly one URL, the policy's, so the click opened nothing else.
        assertEquals(listOf(msgs.privacyPolicyUrl), opened)
    }

    @Test
    fun storedSettingsGiveTheLanguageBackgroundAndNewGameAtTheNextStart() {
        start {
            // Put after start's "en", so German wins.
            it.put(SETTINGS_LANGUAGE_KEY, "de")
            it.put(SETTINGS_DEFAULT_LEVEL_KEY, 2)
            it.put(SETTINGS_DEFAULT_DURATION_KEY, 10)
            it.put(SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY, true)
            it.put(SETTINGS_NEXT_FIGURES_COUNT_KEY, 5)
            it.put(SETTINGS_FLOATING_FIGURES_KEY, false)
            it.put(ControlSet.SETTINGS_CONTROL_SET_KEY, ControlSet.ROTATED_SWAP.ordinal)
        }
        // German messages loaded on their own, to check the app picked the stored language and to
        // find its buttons.
        val de = MessagesService().load("de")
        assertEquals(de.newGame, app.msgs.newGame)
        assertFalse(onApp { app.stateManager.getState(TetrisFloatingFiguresState::class.java).areFloatingFiguresEnabled() })

        click(de.newGame)
        awaitOnApp("new game screen") { ready(TetrisNewGameState::class.java) }
        click(de.toStart)
        val (settings, buttons) = startedGame()
        // Level, duration and next-figure count from the store reach the settings of the game that
        // starts.
        assertEquals(listOf(2, 10, 5), listOf(settings.startingLevel, settings.gameDurationMinutes, settings.nextFiguresCount))
        assertTrue(settings.useNonStandardFigures)
        assertEquals(layoutOf(ControlSet.ROTATED_SWAP), buttons, "the stored control set's buttons are drawn")
    }

    @Test
    fun theChosenControlSetIsPreviewedStoredAndDrawnInTheGame() {
        start()
        val msgs = app.msgs
        click(msgs.settings)
        awaitOnApp("settings") { ready(TetrisSettingsState::class.java) }
        // The settings screen names the current control set on its button; an empty store gives
        // None.
        click("${msgs.controlSet}: ${msgs.controlSetNone}")
        awaitOnApp("control sets") { ready(TetrisControlSetState::class.java) }
        click(msgs.controlSetVerticalCompact)
        // Preview circles are the guiNode geometries named "preview…" with a Circle mesh; their
        // bounding-box centres are rounded to whole pixels, as the layout is in floats, and radii
        // are not compared.
        val preview = onApp {
            app.guiNode.children.filter { it.name?.startsWith("preview") == true && (it as? Geometry)?.mesh is Circle }
                .map { ((it as Geometry).mesh.bound as BoundingBox).center.let { c -> Math.round(c.x) to Math.round(c.y) } }.toSet()
        }
        assertEquals(layoutOf(ControlSet.VERTICAL_COMPACT).map { Math.round(it.first) to Math.round(it.second) }.toSet(), preview)

        click(msgs.saveSettings)
        awaitOnApp("settings") { ready(TetrisSettingsState::class.java) }
        // Read from a newly loaded store, so the choice reached disk.
        assertEquals(ControlSet.VERTICAL_COMPACT.ordinal, DefTetrisDesktopLocalStore().apply { load() }[ControlSet.SETTINGS_CONTROL_SET_KEY])
        assertTrue("${msgs.controlSet}: ${msgs.controlSetVerticalCompact}" in texts(), "${texts()}")
        click(msgs.mainMenu)
        awaitOnApp("main menu") { ready(TetrisMainMenuState::class.java) }
        click(msgs.newGame)
        awaitOnApp("new game screen") { ready(TetrisNewGameState::class.java) }
        click(msgs.toStart)
        assertEquals(layoutOf(ControlSet.VERTICAL_COMPACT), startedGame().second)
    }

    @Test
    fun theHighScoreTableShowsACategoryByPagesAndAnEntrysStatisticsAndReplay() {
        // Scores run 2500 for i = 1 down to 100 for i = 25; entry 12 (score 1400) alone carries
        // statistics and the three-figure replay.
        val standard = (1..25).map { i ->
            HighScoreEntry(score = 100L * (26 - i), timestamp = now - i, gameDurationMinutes = 5,
                statistics = if (i == 12) GameStatistics(oneLineClears = 2) else null,
                replayData = if (i == 12) threeFigures else null)
        }
        start {
            // One advanced 10-minute entry of 50 points adds a second category beside the standard
            // 5-minute one.
            EnhancedHighScoreStore(it).saveHighScores(HighScoreTable((standard +
                HighScoreEntry(score = 50, gameDurationMinutes = 10, usedAdvancedFigures = true)).toMutableList()))
        }
        val msgs = app.msgs
        click(msgs.highScore)
        awaitOnApp("high scores") { ready(TetrisHighScoreState::class.java) }
        assertTrue("${msgs.advancedFiguresHighScores} - 10 ${msgs.minutes}" in texts(), "${texts()}")
        click("${msgs.standardFiguresHighScores} - 5 ${msgs.minutes}")
        // Matches an optional leading space, the rank, a dot, then the score between double
        // spaces, and pairs rank with score.
        fun scores() = texts().mapNotNull { Regex("^ ?(\\d+)\\. .*  (\\d+)  ").find(it)?.groupValues?.let { g -> g[1].toInt() to g[2].toLong() } }
        assertEquals((1..10).map { it to 100L * (26 - it) }, scores())
        click("⇨")
        // After the page arrow, ranks 11 to 20, which holds entry 12.
        assertEquals((11..20).map { it to 100L * (26 - it) }, scores())

        // Click takes the first "#" on the page, and later the first "R".
        click("#")
        assertTrue(msgs.earnedScoreStatistics in texts(), "${texts()}")
        click(msgs.back)
        click("R")
        val replay = awaitOnApp("replay of the 12th entry") { ready(TetrisHighScoreReplayState::class.java) }
        // A hero has four cells, so four hero cells mean its landing at 0.4 s has been replayed.
        awaitOnApp("the entry's hero landed") { replay.glass.board().flatten().count { it.first == HERO }.takeIf { it == 4 } }
    }

    @Test
    fun replayControlsChangeSpeedPauseRewindRepeatAndGoBack() {
        start()
        val msgs = app.msgs
        val state = replay(threeFigures)
        awaitOnApp("replay") { ready(TetrisReplayState::class.java) }
        // The glass node is scaled by the drawer's cell size.
        assertEquals(onApp { state.glassNode.localScale.x }, onApp { state.drawer.cellSize }, "the cell size the replay lays out by")
        fun replayTime() = onApp { System.currentTimeMillis() - state.glass.startTime }
        fun cells() = onApp { state.glass.board().flatten().count { it.first != NOT_SET } }

        // At 8x, 500 ms of wall time give 4000 ms of replay time; the assertion asks for 2500 to
        // leave room for frames.
        click("8x")
        val t0 = replayTime()
        Thread.sleep(500)
        assertTrue(replayTime() - t0 >= 2500, "eight times as fast")
        click("=")
        assertTrue(">" in texts(), "the pause button offers to play on")
        val paused = replayTime()
        Thread.sleep(500)
        // Under 300 ms in 500 ms of wall time means the clock stopped.
        assertTrue(replayTime() - paused < 300, "paused")
        // Replay time is by then past the hero's 0.4 s landing and short of the teewee's at 16 s,
        // so only the hero's four cells stand.
        assertEquals(4, cells(), "the hero has landed")

        click("<<30s")
        // A 30 s rewind from a few seconds in clamps to the start, before the hero lands, hence no
        // cells.
        awaitOnApp("rewound to the start") { (System.currentTimeMillis() - state.glass.startTime).takeIf { it < 300 } }
        assertEquals(0, cells())
        click(">")
        awaitOnApp("end of replay") { shown<Label>().find { it.text.trim() == msgs.replayFinished } }
        // Three figures of four cells each landed by the end.
        assertEquals(12, cells(), "played on to the end after the rewind")

        click(msgs.repeat)
        // Repeat attaches a new replay state, hence the identity check against the old one.
        awaitOnApp("a new replay") { ready(TetrisReplayState::class.java)?.takeIf { it !== state } }
        // 8x again, to shorten the 18 s replay.
        click("8x")
        awaitOnApp("end of the repeat") { shown<Label>().find { it.text.trim() == msgs.replayFinished } }
        click(msgs.back)
        awaitOnApp("main menu") { ready(TetrisMainMenuState::class.java) }
    }

    @Test
    fun resumeRestoresTheSavedGameAtItsLevelSpeedAndLosingFocusPausesAndSavesIt() {
        // 210 s into a 5-minute game at level 3 with 1500 points.
        val saved = snapshot(elapsedMs = 210_000, level = 3, score = 1500)
        start { SavedGameManager.withPrefix(it).save(saved) }

        click(app.msgs.resume)
        val g = awaitOnApp("resumed game") { game() }
        // All values read in one render-thread call, so they come from one frame.
        val restored = onApp { listOf(g.glass.board(), g.glass.figure.copy(), g.glass.level, g.getCmdIntervalTime(), g.glass.currentScore) }
        assertEquals(saved.stack.map { row -> row.map { it.type to it.isCracked } }, restored[0])
        assertEquals(FigureState(TEEWEE, 1, Coo(4, 14)), restored[1])
        assertEquals(3, restored[2])
        // The fall interval is level 3's tick time from the glass's timing table.
        assertEquals(g.glass.timing.levels[3]!!.tickTime, restored[3], "falls at the saved level's speed")
        assertEquals(1500L, restored[4])
        assertFalse(savedGames().exists(), "the snapshot is used up")

        // Losing focus freezes the clocks and saves the game, replay included.
        val (elapsed, lockTime) = onApp { app.loseFocus(); g.glass.inGameTime() to g.glass.currentStack[0][0].lockTime }
        // The clock resumes at 210000 ms; up to 2 s played since the resume are allowed.
        assertTrue(elapsed in 210_000..212_000)
        val paused = savedGames().loadOrNull()!!
        // The saved replay begins with the snapshot's two events.
        assertEquals(saved.replayEvents, paused.replayEvents!!.take(2))
        assertEquals(3, paused.level)
        Thread.sleep(1500)
        val (elapsed2, lockTime2) = onApp { app.gainFocus(); g.glass.inGameTime() to g.glass.currentStack[0][0].lockTime }
        // 1.5 s out of focus add under 500 ms of in-game time.
        assertTrue(elapsed2 - elapsed < 500, "the pause is not played time")
        // The cell's lock time moved on by at least the 1.5 s pause, so its age counts played time
        // only.
        assertTrue(lockTime2 - lockTime >= 1500, "cells do not fade while paused")

        // The figure falls on; the replay's clock skips the pause too.
        Thread.sleep(800)
        onApp { app.loseFocus() }
        val later = savedGames().loadOrNull()!!
        assertTrue(later.replayEvents!!.size > 2)
        // Had the replay clock counted the 1.5 s pause, the newest event's time could exceed the
        // saved elapsed time.
        assertTrue(later.replayEvents!!.last().timestampMs <= later.elapsedMs, "replay time ${later.replayEvents!!.last().timestampMs} vs ${later.elapsedMs}")
    }

    @Test
    fun aGameThatRunsOutOfTimeKeepsItsScoreInItsOwnTableAndIgnoresThePadAfterwards() {
        // 299.3 s of a 5-minute game leave 700 ms, so the game ends soon after the resume.
        val saved = snapshot(elapsedMs = 299_300, level = 4, score = 2200)
        // Five advanced 10-minute entries, 5001 to 5005, in a table that must stay as it is.
        val others = (1..5).map { HighScoreEntry(score = 5000L + it, gameDurationMinutes = 10, usedAdvancedFigures = true) }
        // Thirty standard 5-minute entries: 3000, 2500, then 10 to 280 in steps of 10.
        val mine = listOf(3000L, 2500L).plus((1..28).map { it * 10L }).map { HighScoreEntry(score = it, gameDurationMinutes = 5) }
        start {
            EnhancedHighScoreStore(it).saveHighScores(HighScoreTable((others + mine).toMutableList()))
            SavedGameManager.withPrefix(it).save(saved)
        }
        click(app.msgs.resume)
        awaitOnApp("game over") { ready(TetrisGameOverState::class.java) }

        val msgs = app.msgs
        val texts = texts()
        assertTrue("★ ${msgs.congratulationsTopTen} ★" in texts, "$texts")
        assertTrue(texts.any { it.startsWith("★  3.") && it.contains("  2202  ") }, "third place shown: $texts")
        assertTrue(msgs.watchReplay in texts && msgs.statistics in texts)

        val store = EnhancedHighScoreStore(DefTetrisDesktopLocalStore())
        val table = store.loadHighScoresForConfiguration(5, false).entries
        // 2202 goes in third; the table keeps 30 entries, so 10, the lowest, drops out.
        assertEquals(listOf(3000L, 2500L, 2202L) + (28 downTo 2).map { it * 10L }, table.map { it.score })
        assertEquals(others.map { it.score }.sortedDescending(), store.loadHighScoresForConfiguration(10, true).entries.map { it.score })
        // The new entry's replay starts with the snapshot's events.
        assertEquals(saved.replayEvents, store.loadReplayForEntry(table[2])!!.events.take(2))
        // The snapshot's statistics, three one-line clears, went with the entry.
        assertEquals(3, table[2].statistics!!.oneLineClears)

        // The D-pad reaches a finished game and must change nothing.
        val g = onApp { game()!! }
        // Left and Rotate reach the finished game; the figure is compared with a copy taken
        // before.
        val moved = onApp {
            val before = g.glass.figure.copy()
            for (action in listOf("Left", "Rotate")) g.dispatchGameAction(action, true)
            g.glass.figure != before
        }
        assertFalse(moved)
    }

    @Test
    fun aRecordedGameReplaysToTheSameBoardAndScore() {
        // A game played on the glass with the recorder, as the game state builds it.
        val order = ArrayDeque(listOf(HERO, HERO, TEEWEE, SMASHBOY))
        // Hands out hero, hero, teewee, smashboy, then smashboys, all in rotation 0 at (4, 20).
        val provider = object : FigureProvider {
            override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) =
                callback(List(count) { FigureState(order.removeFirstOrNull() ?: SMASHBOY, 0, Coo(4, 20)) })
        }
        val settings = TetrisGameSettings(gameDurationMinutes = 5)
        val recorder = ReplayRecorder().apply { startRecording(settings) }
        // An 11x20 glass at level 0, with the standard figures.
        val glass = Glass(11, 20, 0, DefGlassSizes.loadFigures(false), figureProvider = provider, replayRecorder = recorder)
        glass.nextFigure()
        glass.startTime = System.currentTimeMillis()
        // Each call rotates, moves, drops hard and spawns the next figure, so every figure lands.
        fun play(vararg moves: Pair<Coo, Int>, rotations: Int = 0) {
            repeat(rotations) { glass.rotateFigure() }
            for ((move, times) in moves) repeat(times) { glass.moveGlassFigure(move) }
            glass.moveGlassFigureDownHard()
            glass.nextFigure()
        }
        play(MOVE_LEFT to 4, rotations = 2)
        play()
        play(MOVE_RIGHT to 4)
        play(MOVE_LEFT to 4)
        // Sets the lock time back by FADED_THRESHOLD_MS, which makes the cell count as faded.
        fun fade(x: Int, y: Int) { glass.currentStack[y][x] = glass.currentStack[y][x].copy(lockTime = now - GlassCell.FADED_THRESHOLD_MS) }
        fade(9, 0)
        // With only (9, 0) faded, the asserts below show two cracks leave it empty, and one crack
        // of (0, 0) leaves it cracked.
        glass.crackRandomFadedCell()
        glass.crackRandomFadedCell()
        fade(0, 0)
        glass.crackRandomFadedCell()
        val board = glass.board()
        assertEquals(SMASHBOY to true, board[0][0])
        assertEquals(NOT_SET to false, board[0][9])
        val replay = recorder.stopRecording(glass.currentScore, glass.statistics)
        val serializer = ReplaySerializer()
        val stored = serializer.deserialize(serializer.serialize(replay))
        // Serialising and reading back keeps the replay equal.
        assertEquals(replay, stored)
        // The player gives the events in their recorded order, those of one millisecond too.
        val player = ReplayPlayer(stored).apply { start() }
        Thread.sleep(stored.totalDurationMs + 20)
        // After the total duration plus 20 ms, one update returns every event in recorded order.
        assertTrue(stored.events == player.update(), "events in recorded order")

        // The app starts only after the direct play, which needs none of it.
        start()
        val replayState = replay(stored)
        // The replay runs at its recorded speed to the end.
        awaitOnApp("end of replay") { shown<Label>().find { it.text.trim() == app.msgs.replayFinished } }
        val (replayed, earned) = onApp { replayState.glass.board() to replayState.glass.earned() }
        assertEquals(board, replayed)
        // Earned scores agree, while the time parts of the scores may differ.
        assertEquals(glass.earned(), earned)
    }
}
