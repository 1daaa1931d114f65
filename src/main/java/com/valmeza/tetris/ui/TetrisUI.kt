/*
 * Runs the jME application for the game. At startup it builds a shared material store, keeps the
 * app running when focus is lost, removes the default ESC exit mapping, hides the FPS and stats
 * overlays, and logs the stored high scores. It then sets styles, language and font, creates the
 * TetrisClient, attaches the menu, navigator and floating-figures states, and may start a
 * background network connect. Shutdown is deferred to the app thread, and destroy disconnects the
 * client only if it was created. Focus changes are forwarded to a TetrisGameState when one is
 * attached.
 */
package com.valmeza.tetris.ui

import com.valmeza.app.ui.JmeAppSettings
import com.valmeza.app.ui.JmeApplication
import com.valmeza.common.platform.MobileTextInput
import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.highscore.HighScoreEntry
import com.valmeza.tetris.highscore.EnhancedHighScoreStore
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState
import com.valmeza.tetris.ui.states.TetrisGameState
import com.valmeza.tetris.ui.states.TetrisMainMenuState
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.valmeza.tetris.ui.states.TetrisSettingsState
import com.jme3.material.Material

class TetrisUI(jas: JmeAppSettings, val appMessages: Messages = Messages()) : JmeApplication(jas, appMessages) {

    /**
     * Assigned only in simpleInitApp, so destroy checks isInitialized before using it; reading it
     * before assignment throws.
     */
    lateinit var tetrisClient: TetrisClient

    val msgs: Messages get() = appMessages
    val appLang: String get() = lang
    
    /**
     * For each duration in GAME_DURATIONS, logs the standard list and then the advanced list,
     * numbered from 1. The single catch means one failing load skips all remaining durations, but
     * startup still continues.
     */
    private fun printHighScores() {
        try {
            // Create high score store and load all high scores
            val highScoreStore = EnhancedHighScoreStore(jas.localStore)
            
            // Print high scores for each game duration
            val durations = TetrisNewGameState.GAME_DURATIONS
            for (duration in durations) {
                // Print standard high scores
                val standardHighScores = highScoreStore.loadHighScoresForConfiguration(duration, false)
                log.info("Standard Figures High Scores - $duration minutes:")
                if (standardHighScores.entries.isEmpty()) {
                    log.info("No standard high scores found for $duration minute games")
                } else {
                    standardHighScores.entries.forEachIndexed { index: Int, entry: HighScoreEntry ->
                        val dateStr = TetrisUtils.formatDate(java.util.Date(entry.timestamp))
                        log.info("${index + 1}. $dateStr: ${entry.score} (Level ${entry.startingLevel})")
                    }
                }
                
                // Print advanced high scores
                val advancedHighScores = highScoreStore.loadHighScoresForConfiguration(duration, true)
                log.info("Advanced Figures High Scores - $duration minutes:")
                if (advancedHighScores.entries.isEmpty()) {
                    log.info("No advanced high scores found for $duration minute games")
                } else {
                    advancedHighScores.entries.forEachIndexed { index: Int, entry: HighScoreEntry ->
                        val dateStr = TetrisUtils.formatDate(java.util.Date(entry.timestamp))
                        log.info("${index + 1}. $dateStr: ${entry.score} (Level ${entry.startingLevel})")
                    }
                }
                log.info("----------------------------------------")
            }
        } catch (e: Exception) {
            log.error("Failed to load high scores", e)
        }
    }

    /**
     * One Unshaded base material is shared by the store, which covers every figure from
     * DefGlassSizes plus NOT_SET.
     */
    private fun initMaterialStore() {
        val baseMaterial =
            Material(
                assetManager,
                "Common/MatDefs/Misc/Unshaded.j3md",
            )
        materialStore =
            MaterialStore(
                baseMaterial,
                (DefGlassSizes.getAllFigures() + FigureType.NOT_SET),
            )
    }

    /**
     * materialStore and tetrisClient are both assigned before the states are attached, so states
     * that start afterwards can read them.
     */
    override fun simpleInitApp() {
        val startTime = System.nanoTime()
        log.info("Starting simpleInitApp() at ${System.currentTimeMillis()}")

        initMaterialStore()

        setPauseOnLostFocus(false)
        // ESC is Back in the menus, so SimpleApplication must not also quit on it.
        inputManager.deleteMapping(INPUT_MAPPING_EXIT)
        
        setDisplayFps(false)
        setDisplayStatView(false)
        
        // Print high scores for all durations
        printHighScores()

        initStyles()
        log.info("insets size: {}", BaseAppConstants.INSETS_DEFAULT)
        log.info("font size: {}", BaseAppConstants.FONT_BUTTON)
        initLangAndFont()

        // Initialize the TetrisClient with platform-specific local store
        tetrisClient = TetrisClient(jas.localStore, this, appMessages)
        log.info("TetrisClient initialized")

        val endTime = System.nanoTime()
        // Converts the nanoTime difference to milliseconds, e.g. 12_500_000 ns / 1_000_000.0 gives
        // 12.5. The figure excludes state attachment and auto-connect, which come after it.
        val duration = (endTime - startTime) / 1_000_000.0 // Convert to milliseconds
        log.info("simpleInitApp() completed in $duration ms")

        // Attach app states
        stateManager.attachAll(
            MenuNavigatorState(),
            TetrisMainMenuState(),
            TetrisFloatingFiguresState(),
        )
        
        // Auto-connect to the network at startup if user enabled it in Settings.
        // Runs on a background thread; failures are only logged.
        maybeAutoConnectNetwork()
    }
    
    /**
     * Returns at once when the stored setting is off. Otherwise it connects on a separate thread
     * so startup does not wait for the network.
     */
    private fun maybeAutoConnectNetwork() {
        if (!TetrisSettingsState.isNetAtStartEnabled(jas.localStore)) {
            log.info("netAtStart disabled — skipping auto-connect")
            return
        }
        Thread {
            try {
                val ok = tetrisClient.connect()
                if (ok) {
                    log.info("auto-connect succeeded; requesting lobbies")
                    // The callback is empty, so the lobby list is requested here but not used.
                    tetrisClient.getLobbies { }
                } else {
                    log.info("auto-connect failed silently")
                }
            } catch (t: Throwable) {
                log.info("auto-connect threw (silent): ${t.message}")
            }
        }.apply { name = "net-at-start"; isDaemon = true; start() }
    }

    /**
     * Returns immediately. A helper thread waits 300 ms and then enqueues super.stop, so the
     * actual stop runs on the application's update thread.
     */
    override fun stop() {
        Thread {
            println("do stop")
            Thread.sleep(300)
            enqueue {
                log.info("stop()")
                super.stop()
            }
        }.start()
    }

    /**
     * super.destroy runs before the disconnect. Any exception from either is logged and printed,
     * not rethrown.
     */
    override fun destroy() {
        try {
            log.info("destroy()")

            super.destroy()
            
            // Disconnect from server if still connected
            if (::tetrisClient.isInitialized) {
                tetrisClient.disconnect()
                log.info("Disconnected TetrisClient")
            } else {
                log.info("TetrisClient is not enabled")
            }
        } catch (e: Exception) {
            log.error("onDestroy error", e)
            e.printStackTrace()
        }
    }

    override fun loseFocus() {
        super.loseFocus()
        try {
            // getState returns null when no TetrisGameState is attached, for example in the menus,
            // and the ?. call then skips the notification.
            val localGame = stateManager.getState(TetrisGameState::class.java)
            localGame?.onAppLostFocus()
        } catch (e: Exception) {
            log.error("Error handling loseFocus()", e)
        }
    }
    
    override fun gainFocus() {
        super.gainFocus()
        try {
            val localGame = stateManager.getState(TetrisGameState::class.java)
            localGame?.onAppGainedFocus()
        } catch (e: Exception) {
            log.error("Error handling gainFocus()", e)
        }
    }

    // Store material instances for reuse
    lateinit var materialStore: MaterialStore

    // Screen insets
    var insetTop: Int = 0
    /**
     * The insets start at 0 and are mutable so other code can set the screen's safe-area margins.
     */
    var insetBottom: Int = 0
    var insetLeft: Int = 0
    var insetRight: Int = 0

    /**
     * Volatile makes a write from another thread visible to the thread that reads this field.
     */
    @Volatile var mobileTextInput: MobileTextInput? = null

    /** Whether button labels should be shortened. */
    var compactLabels: Boolean = false
}
