/*
 * Builds the main menu window: a status banner, a Resume button shown only when the saved-game
 * manager reports a snapshot, then the fixed menu buttons, each of which switches to another state
 * or runs a handler. While the state is enabled, lobbiesListener is registered with the shared
 * client, so every lobby or connection callback rewrites the banner through
 * updateNetworkStatusBanner. onDisable and cleanup both unregister the listener, and onDisable
 * also drops the label reference so that late callbacks do nothing.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.saved.SavedGameManager
import com.jme3.app.Application
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisMainMenuState : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisMainMenuState::class.java)
        const val START_WINDOW = "start_window"
    }

    private lateinit var lang: String

    // UI label that shows server/playability status on the main menu
    private var networkStatusLabel: Label? = null

    // Listener (Runnable) to react to lobby and connection updates
    private val lobbiesListener: Runnable = Runnable {
        // Reads networkStatusLabel at call time, so a callback arriving after onDisable stops at
        // the null check in updateNetworkStatusBanner.
        updateNetworkStatusBanner()
    }

    override fun onEnable() {
        lang = tetris.messages.lang

        val startContainer = getOrCreateWindow(START_WINDOW, msgs.title)

        // Status banner for server/games availability
        networkStatusLabel = addLabel(startContainer, "")

        val buttonsContainer = startContainer.addChild(Container())
        buttonsContainer.setInsets(insets(0.0f))

        // Resume button if there is a saved snapshot
        try {
            // This try covers both the existence check and building the button, so any failure
            // here is only logged and the menu still appears, just without Resume.
            val savedMgr = SavedGameManager.withPrefix(localStore)
            if (savedMgr.exists()) {
                val resumeTxt = msgs.resume.ifBlank { "Resume" }
                val resumeBtn = addButton(startContainer, resumeTxt) {
                    try {
                        // Loading happens on click, not when the menu is built, so a file that
                        // breaks after the menu appears is still caught here.
                        val snap = savedMgr.loadOrNull()
                        if (snap != null) {
                            // The game state is rebuilt from the snapshot's own stored settings,
                            // not from the current defaults.
                            switchState(TetrisGameState(snap.settings, snap))
                        } else {
                            // If loading failed, clear bad file and show info
                            savedMgr.clear()
                            showError(msgs.information, "Saved game corrupted")
                        }
                    } catch (e: Exception) {
                        log.error("Failed to resume saved game", e)
                        showError(msgs.information, "Cannot resume saved game")
                    }
                }
                setButtonOrange(resumeBtn)
            }
        } catch (e: Exception) {
            log.error("Error checking saved snapshot", e)
        }

        addButton(startContainer, msgs.newGame) { onNewGame() }
        addButton(startContainer, msgs.networkGame) { onNetworkGame() }
        addButton(startContainer, msgs.highScore) { onHighScores() }
        val settingsBtn = addButton(startContainer, msgs.settings) { onSettings() }
        addButton(startContainer, msgs.about) { onAbout() }
        val exitBtn = addButton(startContainer, msgs.toExit) { onExit() }

        setButtonGray(exitBtn)
        setButtonBlue(settingsBtn)

        centerDec(startContainer)

        // The spoken description lists the menu entries joined by newline and space, and leaves
        // out the optional Resume button.
        updateContentDescription(
            msgs.title + "\n " + msgs.newGame + "\n " + msgs.networkGame + "\n " +
                    msgs.highScore + "\n " + msgs.settings + "\n " + msgs.about + "\n " +
                    msgs.toExit
        )

        // Subscribe to client networking changes and update banner immediately
        tetris.tetrisClient.addLobbiesChangedListener(lobbiesListener)
        // Sets the banner right away instead of waiting for the first listener callback.
        updateNetworkStatusBanner()
    }

    override fun onDisable() {
        // Unsubscribe to avoid leaks
        try {
            // Removal failures are logged at debug level only, so disabling always continues to
            // super.onDisable.
            tetris.tetrisClient.removeLobbiesChangedListener(lobbiesListener)
        } catch (e: Exception) {
            log.debug("failed to remove lobbies listener: {}", e.message)
        }
        networkStatusLabel = null
        super.onDisable()
    }

    override fun cleanup(app: Application?) {
        // Ensure safety if state is cleaned without onDisable
        try { tetris.tetrisClient.removeLobbiesChangedListener(lobbiesListener) } catch (e: Exception) {}
        super.cleanup(app)
    }

    fun onSettings() {
        val tetrisSettingsState = TetrisSettingsState()
        switchState(tetrisSettingsState)
    }

    fun onNetworkGame() {
        val tetrisNetworkState = TetrisNetworkState()
        switchState(tetrisNetworkState)
    }

    private fun updateNetworkStatusBanner() {
        val lbl = networkStatusLabel ?: return
        val client = tetris.tetrisClient
        val connState = client.connectionState
        val text = when (connState) {
            // Example: CONNECTED with 3 lobbies formats gamesWaiting with 3, while CONNECTED with
            // none shows noGamesToJoin. IDLE clears the text. Because the when covers every enum
            // value with no else branch, adding a constant to ConnectionState requires a new
            // branch here.
            TetrisClient.ConnectionState.CONNECTED -> if (client.currentLobbies.isEmpty()) msgs.noGamesToJoin else java.lang.String.format(msgs.gamesWaiting, client.currentLobbies.size)
            TetrisClient.ConnectionState.CONNECTING -> msgs.connectingToServer
            TetrisClient.ConnectionState.FAILED -> msgs.serverNotAccessible
            TetrisClient.ConnectionState.IDLE -> ""
        }
        lbl.setText(text)
    }

}
