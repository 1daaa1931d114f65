package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.HighScoreStore
import com.valmeza.tetris.replay.ReplayData
import com.valmeza.tetris.replay.TemporaryReplayStore
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date

/**
 * Game-over screen for one finished game. The game is identified by currentGameTimestamp, which is
 * matched against stored high-score entries to find its replay, statistics and list position.
 */
class TetrisGameOverState(
    private val gameSettings: TetrisGameSettings,
    private val currentScore: Long,
    private val currentGameTimestamp: Long
) : TetrisBaseState() {

    /**
     * Read once at construction. Every table lookup here pairs it with the game duration, so all
     * of them read the same configuration's table.
     */
    private val usedAdvancedFigures = gameSettings.useNonStandardFigures
    /**
     * Assigned at the start of onEnable. The helpers and button handlers read it, so none of them
     * may run before onEnable.
     */
    private lateinit var highScoreStore: HighScoreStore


    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisGameOverState::class.java)
        const val MAIN_WINDOW = "main_window"
        const val HIGH_SCORES_WINDOW = "high_scores_window"
        const val MAX_DISPLAYED_SCORES = 10
    }

    override fun onEnable() {
        // Initialize EnhancedHighScoreStore
        highScoreStore = EnhancedHighScoreStore(localStore)
        
        // Create the main window
        val mainWindow = getOrCreateWindow(MAIN_WINDOW, msgs.gameOver)

        // Display current game high scores
        displayHighScores(mainWindow)

        // Add spacing before buttons
        mainWindow.addChild(Container()).apply { setInsets(insets(0.0f)) }

        // Check replay availability
        val hasTemporaryReplay = TemporaryReplayStore.hasTemporary()
        // The stored entry must match this game's timestamp exactly and also carry a replay. A
        // matching entry without one does not count here.
        val currentGameEntry = highScoreStore.loadHighScoresForConfiguration(
            gameSettings.gameDurationMinutes, 
            usedAdvancedFigures
        ).entries.find { entry ->
            entry.timestamp == currentGameTimestamp && entry.hasReplay()
        }

        // Add Watch Replay button if any replay is available
        if (hasTemporaryReplay || currentGameEntry != null) {
            addButton(mainWindow, msgs.watchReplay) {
                // A stored replay for this game takes precedence. The temporary replay is used
                // only when no matching stored entry has one.
                if (currentGameEntry != null) {
                    playReplayFromEntry(currentGameEntry)
                } else {
                    playTemporaryReplay()
                }
            }
        }

        // Add Statistics button
        addButton(mainWindow, msgs.statistics) {
            showGameOverStatistics(mainWindow)
        }

        // Add Main Menu button
        val mainMenuButton = addButton(mainWindow, msgs.mainMenu) {
            onMainMenu()
        }
        setButtonGray(mainMenuButton)

        centerDec(mainWindow)
        
        // Update content description for screen reader
        updateContentDescription(msgs.gameOver + "\n " + msgs.mainMenu)
    }


    
    /**
     * Finds this game's entry by timestamp alone. If it is missing or has no statistics, a
     * fallback info window is shown instead. Any exception is only logged, leaving the current
     * windows as they are.
     */
    private fun showGameOverStatistics(parentWindow: Container) {
        try {
            val gameDuration = gameSettings.gameDurationMinutes
            val highScores = highScoreStore.loadHighScoresForConfiguration(gameDuration, usedAdvancedFigures)
            val currentEntry = highScores.entries.find { it.timestamp == currentGameTimestamp }
            val statistics = currentEntry?.statistics
            
            if (currentEntry != null && statistics != null) {
                val statsWindowId = "gameover_stats_${currentEntry.timestamp}"
                showStatisticsWindows(statsWindowId, statistics, currentEntry.score, parentWindow, usedAdvancedFigures)
            } else {
                // No statistics available - create info window
                val noStatsWindow = getOrCreateHiddenWindow("gameover_stats_nostats_$currentGameTimestamp", msgs.statistics)
                // The window id is reused for the same game, so an existing window may come back.
                // Clearing it stops a second press from stacking a duplicate label and button.
                noStatsWindow.clearChildren()
                
                addLabel(noStatsWindow, msgs.noStatisticsAvailable)
                val backButton = addButton(noStatsWindow, msgs.back) {
                    hide(noStatsWindow)
                    show(parentWindow)
                    centerDec(parentWindow)
                }
                setButtonGray(backButton)
                
                // Everything else is hidden first so only the info window shows. Back restores the
                // parent window.
                hideAll()
                centerDec(noStatsWindow)
                show(noStatsWindow)
            }
        } catch (e: Exception) {
            log.error("Failed to show Game Over statistics", e)
        }
    }

    /**
     * Returns without adding any rows when the stored table is empty. That check runs before the
     * current score is added for display.
     */
    private fun displayHighScores(mainWindow: Container) {
        try {
            val gameDuration = gameSettings.gameDurationMinutes
            val highScores = highScoreStore.loadHighScoresForConfiguration(gameDuration, usedAdvancedFigures)

            if (highScores.entries.isEmpty()) {
                log.info("No high scores to display for this configuration")
                return
            }

            val highScoresTitle = if (usedAdvancedFigures) {
                msgs.advancedFiguresHighScores
            } else {
                msgs.standardFiguresHighScores
            }

            // Check if current score is already in high scores
            val currentScoreInHighScores = highScores.entries.any { it.score == currentScore && it.timestamp == currentGameTimestamp }
            
            // If current score is not in high scores yet, add it temporarily for display
            val displayEntries = highScores.entries.toMutableList()
            // Presence is tested by score and timestamp, so another game with the same score does
            // not stand in for this one.
            if (!currentScoreInHighScores) {
                // Built only for this list and never saved.
                val tempEntry = HighScoreEntry(
                    score = currentScore,
                    timestamp = currentGameTimestamp,
                    usedAdvancedFigures = usedAdvancedFigures,
                    gameDurationMinutes = gameDuration,
                    startingLevel = gameSettings.startingLevel
                )
                displayEntries.add(tempEntry)
                displayEntries.sortByDescending { it.score }
            }

            // Check position in high scores
            val isRecord = displayEntries.isNotEmpty() && displayEntries[0].score == currentScore
            val isInTopTen = displayEntries.take(MAX_DISPLAYED_SCORES).any { it.score == currentScore }
            // 1-based: the third row gives 3. It is 0 when no row matches, which falls into the
            // top-ten branch below.
            val currentPlayerPosition = displayEntries.indexOfFirst { 
                it.score == currentScore && it.timestamp == currentGameTimestamp 
            } + 1

            // Show super congratulations for record
            if (isRecord) {
                addCongratulationLabel(mainWindow, "★ ${msgs.congratulationsRecord} ★")
            } else if (isInTopTen) {
                addCongratulationLabel(mainWindow, "★ ${msgs.congratulationsTopTen} ★")
            }

            // Create entries to display with smart selection
            val entriesToDisplay = mutableListOf<Pair<Int, HighScoreEntry?>>()
            
            if (currentPlayerPosition <= MAX_DISPLAYED_SCORES) {
                // Player is in top 10, show top 10 as usual
                for (i in 0 until minOf(MAX_DISPLAYED_SCORES, displayEntries.size)) {
                    entriesToDisplay.add(Pair(i + 1, displayEntries[i]))
                }
            } else {
                // Player not in top 10, show top 5 + context around player
                // Add top 5
                for (i in 0 until minOf(5, displayEntries.size)) {
                    entriesToDisplay.add(Pair(i + 1, displayEntries[i]))
                }
                
                // Add "..." separator if there's a gap
                if (currentPlayerPosition > 6) {
                    // Position -1 with a null entry is the separator marker read in the display
                    // loop.
                    entriesToDisplay.add(Pair(-1, null)) // Special marker for "..."
                }
                
                // Add context around player (one score above, current, one score below)
                val contextStart = maxOf(5, currentPlayerPosition - 1)
                val contextEnd = minOf(displayEntries.size, currentPlayerPosition + 1)
                
                // Example with 20 entries and position 12: rows 1-5, then "...", then contextStart
                // = max(5, 11) = 11 and contextEnd = min(20, 13) = 13. Indices 10..12 give rows
                // 11, 12 and 13. When the player is last, only the row above and the player's own
                // row appear.
                for (i in (contextStart - 1) until contextEnd) {
                    if (i < displayEntries.size) {
                        entriesToDisplay.add(Pair(i + 1, displayEntries[i]))
                    }
                }
            }

            // Display selected entries with highlighting
            for ((position, entry) in entriesToDisplay) {
                if (entry == null && position == -1) {
                    // Show "..." separator
                    addLabel(mainWindow, "...")
                } else if (entry != null) {
                    val wasPlayed = TetrisUtils.formatDate(Date(entry.timestamp))
                    // Pad the position to at least 2 digits for alignment
                    val positionFormat = msgs.highScoreEntryFormat.replaceFirst("%d", "%2d")
                    val entryText = String.format(positionFormat, position, wasPlayed, entry.score, entry.startingLevel)
                    val label = addLabel(mainWindow, entryText)
                    
                    // Highlight current score with multiple colors/markers
                    if (entry.score == currentScore && entry.timestamp == currentGameTimestamp) {
                        // This is exactly the current game - bright green with marker
                        label.color.set(0f, 1f, 0f, 1f)
                        label.text = "★ ${label.text}" // Star marker for current game
                    } else if (entry.score == currentScore) {
                        // Same score but different game (already existed) - yellow
                        label.color.set(1f, 1f, 0f, 1f)
                        label.text = "➤ ${label.text}" // Arrow marker
                    } else if (entry.timestamp == currentGameTimestamp) {
                        // Same timestamp but different score (shouldn't happen but just in case) - cyan
                        label.color.set(0f, 1f, 1f, 1f)
                        label.text = "⏱ ${label.text}" // Timer marker
                    }
                }
            }

            // Show extra position info if player is not in top 10 (as last item in list)
            if (currentPlayerPosition > MAX_DISPLAYED_SCORES) {
                // Added after the list so it comes last. It uses the same 1-based position as the
                // rows.
                val positionLabel = addLabel(mainWindow, "\nYour Position: $currentPlayerPosition")
                positionLabel.color.set(1f, 1f, 0f, 1f) // Yellow
                positionLabel.fontSize = 16f // Slightly larger
            }

        } catch (e: Exception) {
            // A failure here is only logged, and onEnable still goes on to add the buttons.
            log.error("Failed to display high scores", e)
        }
    }


    /**
     * Availability was checked in onEnable. If the temporary replay is gone by the time of the
     * click, only a warning is logged.
     */
    private fun playTemporaryReplay() {
        val replayData = TemporaryReplayStore.getTemporary()
        if (replayData != null) {
            playReplay(replayData)
        } else {
            log.warn("No temporary replay available")
        }
    }

    private fun playReplayFromEntry(entry: HighScoreEntry) {
        log.info("Loading replay for entry {}", entry.timestamp)
        
        // Replays load only through EnhancedHighScoreStore. With any other store the safe cast
        // gives null and nothing plays.
        val enhancedStore = highScoreStore as? EnhancedHighScoreStore
        val replayData = enhancedStore?.loadReplayForEntry(entry)
        
        if (replayData == null) {
            log.warn("No replay data available for entry {}", entry.timestamp)
            return
        }
        
        playReplay(replayData)
    }
    
    /**
     * Windows are hidden and any running TetrisGameStateBase is detached before the replay state
     * is attached. On an exception it is only logged, and the windows stay hidden.
     */
    private fun playReplay(replayData: ReplayData) {
        try {
            log.info("Starting replay playback")
            log.info("Replay data: {} events, {}ms duration", 
                replayData.events.size, replayData.totalDurationMs)
            
            // Hide all our windows
            hideAll()
            
            // Detach the running game state, if any
            val currentGameState = stateManager.getState(TetrisGameStateBase::class.java)
            if (currentGameState != null) {
                log.info("Detaching game state before replay")
                detachState(currentGameState)
            }
            
            // Create and attach replay state
            log.info("Creating TetrisReplayState...")
            val replayState = TetrisReplayState(replayData)
            log.info("Attaching TetrisReplayState...")
            attachState(replayState)
            
            log.info("TetrisReplayState attached successfully")
        } catch (e: Exception) {
            log.error("Failed to start replay", e)
        }
    }
}
