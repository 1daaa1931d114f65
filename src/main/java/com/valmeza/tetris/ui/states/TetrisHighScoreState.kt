package com.valmeza.tetris.ui.states

import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.HighScoreStore
import com.valmeza.tetris.highscore.HighScoreTable
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Container
import com.simsilica.lemur.HAlignment
import com.simsilica.lemur.component.SpringGridLayout
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date

/**
 * High score screen showing top scores for enhanced system.
 */
class TetrisHighScoreState : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisHighScoreState::class.java)

        const val MAIN_WINDOW = "main_window"
        const val CLASSIC_WINDOW = "classic_window"
        const val ENHANCED_WINDOW = "enhanced_window"

        // Maximum number of scores displayed per page
        const val MAX_DISPLAYED_SCORES = 10

        // Total number of pages
        const val TOTAL_PAGES = 3
    }

    // High score stores - classic and enhanced
    private lateinit var classicHighScoreStore: HighScoreStore
    private lateinit var enhancedHighScoreStore: HighScoreStore

    // Current page for each category
    private val categoryCurrentPage = mutableMapOf<String, Int>()

    // Track category windows for going back
    private val categoryWindows = mutableMapOf<String, Container>()

    override fun onEnable() {
        // High score states always use enhanced system internally
        enhancedHighScoreStore = EnhancedHighScoreStore(localStore)

        // Main window
        val mainWindow = getOrCreateWindow(MAIN_WINDOW, msgs.highScore)

        // Display enhanced high scores by default
        displayCategorySelection(mainWindow, enhancedHighScoreStore, "enhanced")

        // Add main menu button
        val mainMenuButton = addButton(mainWindow, msgs.mainMenu) { onMainMenu() }
        setButtonGray(mainMenuButton)
        centerDec(mainWindow)

        updateContentDescription(msgs.mainMenu)
    }

    /**
     * Display category selection (classic or enhanced scores).
     */
    private fun displayCategorySelection(
        mainWindow: Container,
        highScoreStore: HighScoreStore,
        systemType: String
    ) {
        try {
            val title = msgs.selectHighScoreCategory
            addLabel(mainWindow, title)

            var hasAnyCategories = false

            // Display categories for each duration
            for (duration in TetrisNewGameState.GAME_DURATIONS) {
                // Standard figures category
                val standardHighScores = highScoreStore.loadHighScoresForConfiguration(duration, false)
                // A category button is added only when that configuration has entries. Each
                // configuration is loaded again when its table is built.
                if (standardHighScores.entries.isNotEmpty()) {
                    hasAnyCategories = true

                    val standardName = String.format(
                        "%s - %d %s",
                        msgs.standardFiguresHighScores,
                        duration,
                        msgs.minutes
                    )

                    val standardWindowKey = "scores_${systemType}_${duration}_standard"
                    // Windows are created hidden and are shown only through the category buttons
                    // added to the main window.
                    val standardWindow = getOrCreateHiddenWindow(standardWindowKey, msgs.highScore)
                    categoryWindows[standardWindowKey] = standardWindow

                    displayHighScoresForCategory(standardWindow, duration, false, highScoreStore, systemType)
                    val standardBack = addButton(standardWindow, msgs.back) {
                        hideAll()
                        show(mainWindow)
                    }
                    setButtonGray(standardBack)
                    centerDec(standardWindow)

                    addButton4Win(mainWindow, standardName, standardWindow)
                }

                // Advanced figures category
                val advancedHighScores = highScoreStore.loadHighScoresForConfiguration(duration, true)
                if (advancedHighScores.entries.isNotEmpty()) {
                    hasAnyCategories = true

                    val advancedName = String.format(
                        "%s - %d %s",
                        msgs.advancedFiguresHighScores,
                        duration,
                        msgs.minutes
                    )

                    val advancedWindowKey = "scores_${systemType}_${duration}_advanced"
                    val advancedWindow = getOrCreateHiddenWindow(advancedWindowKey, msgs.highScore)
                    categoryWindows[advancedWindowKey] = advancedWindow

                    displayHighScoresForCategory(advancedWindow, duration, true, highScoreStore, systemType)

                    addButtonGray(advancedWindow, msgs.back) {
                        hideAll()
                        show(mainWindow)
                    }
                    centerDec(advancedWindow)

                    addButton4Win(mainWindow, advancedName, advancedWindow)
                }
            }

            // Without any category, the screen shows a message instead of an empty list.
            if (!hasAnyCategories) {
                addLabel(mainWindow, msgs.noHighScores)
            }

        } catch (e: Exception) {
            // An exception partway through the loop leaves the buttons already added, followed by
            // the error label.
            log.error("Failed to display high score categories", e)
            addLabel(mainWindow, msgs.errorLoadingHighScores)
        }
    }

    /**
     * Display high scores for a specific category.
     */
    private fun displayHighScoresForCategory(
        mainWindow: Container,
        duration: Int,
        advanced: Boolean,
        highScoreStore: HighScoreStore,
        systemType: String
    ) {
        try {
            val highScores = highScoreStore.loadHighScoresForConfiguration(duration, advanced)

            val figuresType = if (advanced) msgs.advancedFiguresHighScores else msgs.standardFiguresHighScores
            val tableTitle = String.format(
                "%s - %s %d %s",
                figuresType,
                msgs.gameDuration,
                duration,
                msgs.minutes
            )

            mainWindow.clearChildren()
            addLabel(mainWindow, tableTitle)

            if (highScores.entries.isEmpty()) {
                addLabel(mainWindow, msgs.noHighScores)
                return
            }

            // This key must match the keys built when the category windows are registered.
            // refreshCategoryWindow looks the window up by this key and splits it on "_".
            val categoryKey = "scores_${systemType}_${duration}_${if (advanced) "advanced" else "standard"}"

            // Initialize page counter for this category if needed
            if (!categoryCurrentPage.containsKey(categoryKey)) {
                // The page is set only on first view, so reopening a category keeps the page the
                // user last visited.
                categoryCurrentPage[categoryKey] = 0
            }

            // The table title is already added above, so an empty title is passed here.
            displayHighScoreTable(mainWindow, highScores, "", categoryKey)

        } catch (e: Exception) {
            log.error("Failed to display high scores", e)
            addLabel(mainWindow, msgs.errorLoadingHighScores)
        }
    }

    /**
     * Display the high score table with pagination navigation and replay buttons.
     */
    private fun displayHighScoreTable(
        mainWindow: Container,
        highScores: HighScoreTable,
        title: String,
        categoryKey: String = ""
    ) {
        if (highScores.entries.isEmpty())
            return

        addLabel(mainWindow, title)

        val currentPage = categoryCurrentPage.getOrDefault(categoryKey, 0)
        // Pages are zero-based. With 25 entries, page 2 gives startIndex 20 and endIndex min(30,
        // 25) = 25, so ranks 21-25 are shown.
        val startIndex = currentPage * MAX_DISPLAYED_SCORES
        val endIndex = minOf(startIndex + MAX_DISPLAYED_SCORES, highScores.entries.size)

        // Display entries for current page with replay buttons
        for (i in startIndex until endIndex) {
            val entry = highScores.entries[i]

            // Date(long) reads the timestamp as milliseconds since the epoch.
            val dateStr = TetrisUtils.formatDate(Date(entry.timestamp))
            val entryText = String.format(
                msgs.highScoreEntryFormat.replaceFirst("%d", "%2d"),
                i + 1, // Ranking starting from 1
                dateStr,
                entry.score,
                entry.startingLevel
            )

            // Create row for each high score entry
            val row = mainWindow.addChild(Container())
            row.insets = insetsAll(0f)
            // Laid out along X, the label, "R" and "#" buttons sit side by side in one row.
            row.layout = SpringGridLayout(Axis.X, Axis.Y)

            // Add the score text label
            val entryLabel = addLabel(row, entryText)
            entryLabel.insets = insetsAll(0f)

            // Always show 'R' button if entry has replay, even if replayData is null
            // The replay will be loaded on demand when the 'R' button is clicked
            log.info(
                "Entry {}: hasReplay={}, replayId={}, replayData={}",
                i + 1, entry.hasReplay(), entry.replayId, entry.replayData != null
            )

            if (entry.hasReplay()) {
                log.info("Adding 'R' button for entry {}", i + 1)
                println("TETRIS: Adding 'R' button for entry ${i + 1}")

                val replayButton = addButtonWithoutInsets(row, "R") {
                    println("TETRIS: 'R' button clicked for entry ${i + 1}")
                    log.info("'R' button clicked for entry {}", i + 1)
                    playReplay(entry)
                }
                replayButton.textHAlignment = HAlignment.Center
                setSmallerFontSize(replayButton)
                // Make sure 'R' button stands out with green color
                setButtonColor(replayButton, ColorRGBA.Green)

                log.info("'R' button added successfully for entry {}", i + 1)
            } else {
                log.warn("No replay available for entry {}", i + 1)
            }

            // Add the statistics button next to the score entry
            // Display statistics button only if statistics are available
            if (entry.statistics != null) {
                val statsButton = addButtonWithoutInsets(row, "#") {
                    // Display statistics for this high score entry
                    showHighScoreStatistics(entry, mainWindow)
                }
                statsButton.textHAlignment = HAlignment.Center
                setSmallerFontSize(statsButton)
                setButtonYellow(statsButton)
            }
        }

        // Add navigation buttons at bottom - only if we have multiple pages
        if (highScores.entries.size > MAX_DISPLAYED_SCORES && categoryKey.isNotEmpty()) {
            val buttonPanel = mainWindow.addChild(Container())
            buttonPanel.insets = insets()

            // Left button area (arrow)
            val leftButtonContainer = buttonPanel.addChild(Container(), 0)
            leftButtonContainer.insets = insetsAll(0f)

            // Right button area (arrow)
            val rightButtonContainer = buttonPanel.addChild(Container(), 1)
            rightButtonContainer.insets = insetsAll(0f)

            // Add left arrow button if not on first page
            if (currentPage > 0) {
                val leftButton = addButtonWithoutInsets(leftButtonContainer, "⇦") {
                    // currentPage is captured when the table is built. This works because every
                    // click rebuilds the window through refreshCategoryWindow, which captures the
                    // new page.
                    categoryCurrentPage[categoryKey] = currentPage - 1
                    refreshCategoryWindow(categoryKey)
                }
                leftButton.textHAlignment = HAlignment.Center
            } else {
                // Add disabled gray button
                val disabledLeftButton = addButtonWithoutInsets(leftButtonContainer, "⇦") {  }
                (disabledLeftButton.background as TbtQuadBackgroundComponent).color = BaseAppConstants.UI_COLOR_GRAY_MEDIUM
                disabledLeftButton.isEnabled = false
                disabledLeftButton.textHAlignment = HAlignment.Center
            }

            // Add right arrow button if not on last page
            if (currentPage < TOTAL_PAGES - 1 && endIndex < highScores.entries.size) {
                val rightButton = addButtonWithoutInsets(rightButtonContainer, "⇨") {
                    categoryCurrentPage[categoryKey] = currentPage + 1
                    refreshCategoryWindow(categoryKey)
                }
                rightButton.textHAlignment = HAlignment.Center
            } else {
                // Add disabled gray button
                val disabledRightButton = addButtonWithoutInsets(rightButtonContainer, "⇨") {  }
                disabledRightButton.textHAlignment = HAlignment.Center
                (disabledRightButton.background as TbtQuadBackgroundComponent).color = BaseAppConstants.UI_COLOR_GRAY_MEDIUM
                disabledRightButton.isEnabled = false
            }
        }
    }

    /**
     * Shows statistics for a high score entry.
     * If statistics are available, displays them directly.
     * Otherwise, displays an appropriate message.
     *
     * @param entry The high score entry to show statistics for
     * @param parentWindow The parent window to return to
     */
    private fun showHighScoreStatistics(entry: HighScoreEntry, parentWindow: Container) {
        // Check if statistics are available, without attempting to load them
        val statistics = entry.statistics
        if (statistics == null) {
            // No statistics available - show appropriate message
            val messageWindow = getOrCreateHiddenWindow("highscore_stats_${entry.timestamp}_nostats", msgs.statistics)
            messageWindow.clearChildren()

            addLabel(messageWindow, msgs.noStatisticsAvailable)

            val backButton = addButton(messageWindow, msgs.back) {
                hide(messageWindow)
                show(parentWindow)
                centerDec(parentWindow)
            }
            setButtonGray(backButton)

            // Everything is hidden first, so the parent is only shown again through the back
            // button.
            hideAll()
            centerDec(messageWindow)
            show(messageWindow)
            return
        }

        // Statistics are available - use the pre-loaded statistics directly
        showStatisticsWindows(
            "highscore_stats_${entry.timestamp}",
            statistics,
            entry.score,
            parentWindow,
            entry.usedAdvancedFigures // Pass the advanced figures flag
        )
    }

    /**
     * Refresh a specific category window with pagination.
     */
    private fun refreshCategoryWindow(categoryKey: String) {
        val window = categoryWindows[categoryKey] ?: return

        // Clear the window
        window.clearChildren()

        // Extract system type and duration from category key
        val parts = categoryKey.split("_")
        if (parts.size >= 4) {
            val systemType = parts[1]
            // If the duration part is not a number, the table is rebuilt for 5 minutes.
            val duration = parts[2].toIntOrNull() ?: AppConstants.DEFAULT_DURATION_MIN
            val advanced = parts[3] == "advanced"

            // Only the exact type "classic" selects the classic store. Every other value falls
            // back to the enhanced store.
            val highScoreStore = if (systemType == "classic") classicHighScoreStore else enhancedHighScoreStore

            // Re-display the table with new page
            displayHighScoresForCategory(window, duration, advanced, highScoreStore, systemType)

            // Add back button
            addButtonGray(window, msgs.back) {
                hideAll()
                show(win(MAIN_WINDOW))
            }

            // Recenter the window
            centerDec(window)
            hideAll()
            show(window)
        }
    }

    /**
     * Play the replay for the given high score entry
     */
    private fun playReplay(entry: HighScoreEntry) {
        try {
            println("TETRIS: playReplay() called for entry with score: ${entry.score}")
            log.info("Starting replay playback for entry with score: {}", entry.score)
            log.info(
                "Entry hasReplay: {}, replayId: {}, replayData: {}",
                entry.hasReplay(), entry.replayId, entry.replayData != null
            )

            // Load replay data - always try to load from storage
            println("TETRIS: Loading replay data...")
            // If the store is not an EnhancedHighScoreStore, the safe cast yields null and the
            // screen is left unchanged.
            val replayData = (enhancedHighScoreStore as? EnhancedHighScoreStore)?.loadReplayForEntry(entry)

            println("TETRIS: Replay data loaded: ${replayData != null}")

            // This returns before hideAll, so the high score windows stay visible when no replay
            // loads.
            if (replayData == null) {
                println("TETRIS: ERROR - No replay data available!")
                log.error("No replay data available for entry {}", entry.timestamp)
                return
            }

            println("TETRIS: Replay has ${replayData.events.size} events, ${replayData.totalDurationMs}ms duration")
            log.info("Loaded replay data: {} events, {}ms duration", replayData.events.size, replayData.totalDurationMs)

            // Hide all windows and detach the current state
            println("TETRIS: Hiding all windows...")
            hideAll()

            // Detach any existing game state to prevent conflicts
            println("TETRIS: Checking for existing game state...")
            // Any running game state is detached before the replay starts, so only one game state
            // is attached.
            val existingGameState = stateManager.getState(TetrisGameStateBase::class.java)
            if (existingGameState != null) {
                println("TETRIS: Detaching game state")
                log.info("Detaching game state before replay")
                detachState(existingGameState)
            }

            // Create and attach replay state
            println("TETRIS: Creating TetrisHighScoreReplayState...")
            log.info("Creating TetrisHighScoreReplayState...")

            // Detach the current high score state
            detachState(this)

            val replayState = TetrisHighScoreReplayState(replayData)

            println("TETRIS: Attaching TetrisHighScoreReplayState...")
            log.info("Attaching TetrisHighScoreReplayState...")
            attachState(replayState)
            println("TETRIS: TetrisReplayState attached successfully!")
            log.info("TetrisReplayState attached successfully")

        } catch (e: Exception) {
            println("TETRIS: ERROR - Exception in playReplay: ${e.message}")
            e.printStackTrace()
            log.error("Failed to start replay", e)
        }
    }

}
