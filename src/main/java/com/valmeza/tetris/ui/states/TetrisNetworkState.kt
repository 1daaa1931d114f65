/*
 * Network-game menu screen that builds its connecting, error and main windows on enable, shows the
 * connecting one, and connects to the server on background threads. The connection result,
 * lobby-change notices, server stats and name replies all arrive off the render thread, so each is
 * handed back with getApplication().enqueue before any widget is touched. After connecting, the
 * main window's buttons pass tetrisClient on to other states. Join and game-start callbacks
 * registered before connecting switch straight to the lobby or game state. The lobby listener
 * added after connecting is removed again in cleanup.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.common.platform.NameInputControls
import com.valmeza.common.platform.TextInputCallback
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.jme3.app.Application
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import com.simsilica.lemur.TextField
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNetworkState : TetrisBaseState() {

    /**
     * Assigned only inside initializeNetwork on a background thread; the main-window buttons that
     * use it become visible only after connect() returns true.
     */
    private lateinit var tetrisClient: TetrisClient
    /**
     * Set only after a successful connect.
     */
    private lateinit var lobbyClient: LobbyClient

    private lateinit var statusLabel: Label

    /**
     * Nullable so refreshJoinButton can run safely through ?. before the button exists.
     */
    private var joinButton: ActionButton? = null
    /**
     * Holds the exact Runnable instance that was registered, so that cleanup can unregister that
     * same object.
     */
    private var lobbiesListener: Runnable? = null

    override fun onEnable() {

        // Window creation must finish before the network thread starts, because that thread's
        // enqueued updates write to statusLabel, which is a lateinit set in createMainWindow.
        createConnectingWindow()
        createConnectionErrorWindow()
        createMainWindow()

        // Only the connecting window is shown; the main window stays hidden until connect()
        // reports its result.
        show(CONNECTING_WINDOW, true)

        // The thread keeps setup off the render thread; initializeNetwork itself starts a second
        // thread for the blocking connect() call.
        Thread { initializeNetwork() }.start()

    }

    private fun initializeNetwork() {

        // setup stuff to be done after connection will be established
        getApplication().enqueue { statusLabel.setText(msgs.connectingToServer) }

        // Both callbacks below are registered before connect() is called on the inner thread.
        tetrisClient = tetris.tetrisClient

        tetrisClient.onJoinedOrCreated { game ->
            getApplication().enqueue {
                switchStateFromLast(TetrisNetworkLobbyState(tetrisClient))
            }
        }

        tetrisClient.onGameStartCallback { gameSettings, gameId ->
            getApplication().enqueue {
                startGame(gameSettings, gameId)
            }
        }

        Thread {

            try {

                // A false result means the connection failed without an exception; thrown errors
                // go to the catch block below, which shows the same error window.
                val connected = tetrisClient.connect()

                getApplication().enqueue {

                    if (connected) {
                        statusLabel.setText(msgs.connectedToServer)
                        lobbyClient = tetrisClient.getLobbyClient()
                        showOnly(MAIN_WINDOW, false)
                        refreshJoinButton()
                        // The client may notify on any thread, so the refresh is re-enqueued, and
                        // the isEnabled check skips it once this state is no longer active.
                        val l = Runnable {
                            getApplication().enqueue {
                                if (isEnabled()) refreshJoinButton()
                            }
                        }
                        tetrisClient.addLobbiesChangedListener(l)
                        lobbiesListener = l
                        // fetch and display server stats asynchronously
                        fetchAndRenderServerStats()
                    } else {
                        statusLabel.setText(msgs.failedToConnectToServer)
                        showOnly(CONNECTION_ERROR_WINDOW, false)
                    }



                }

            } catch (e: Exception) {

                e.printStackTrace()

                log.error("network connection error: ", e)

                getApplication().enqueue {
                    // The connection error message template is filled with the exception's
                    // message.
                    statusLabel.setText(String.format(msgs.connectionError, e.message))
                    showOnly(CONNECTION_ERROR_WINDOW, false)
                }

            }

        }.start()

    } // initializeNetwork


    private fun createMainWindow() {

        val mainWindow = getOrCreateHiddenWindow(MAIN_WINDOW, msgs.networkGame)

        statusLabel = addLabel(mainWindow, msgs.initializing)

        addButton(mainWindow, msgs.createGame) { showCreateLobbyWindow() }
        // The reference is kept so refreshJoinButton can later rewrite this button's label with
        // the current lobby count.
        joinButton = addButton(mainWindow, msgs.joinGame) { showJoinLobbyWindow() }
        addButton(mainWindow, msgs.matchHistory) { switchState(TetrisNetworkHistoryState(tetrisClient)) }
        addButton(mainWindow, msgs.topScores) { switchState(TetrisTopScoresState(tetrisClient)) }
        addButton(mainWindow, msgs.bestPlayers) { switchState(TetrisBestPlayersState(tetrisClient)) }
        val friendsBtn = addButton(mainWindow, msgs.friends) { showFriendsWindow() }
        setButtonBlue(friendsBtn)

        // Set name button
        val setNameBtn = addButton(mainWindow, msgs.setName) { showSetNameWindow() }
        setButtonBlue(setNameBtn)

        val mainMenuButton = addButton(mainWindow, msgs.mainMenu) { onMainMenu() }
        setButtonGray(mainMenuButton)

        centerDec(mainWindow)

        updateContentDescription(msgs.networkGame)

    }


    private fun createConnectingWindow() {

        val newWin = getOrCreateHiddenWindow(CONNECTING_WINDOW, msgs.connecting)
        addLabel(newWin, msgs.tryToConnectWait)

    }


    private fun createConnectionErrorWindow() {

        val newWin = getOrCreateHiddenWindow(CONNECTION_ERROR_WINDOW, msgs.error)

        addLabel(newWin, msgs.serverNotAccessible)

        val btn = addButton(newWin, msgs.mainMenu) { onMainMenu() }
        setButtonGray(btn)

    }

    /**
     * The window is rebuilt on every open; clearChildren drops earlier controls, so each visit
     * gets a fresh label, input and button set, with "…" shown until the name arrives.
     */
    private fun showSetNameWindow() {
        val win = getOrCreateHiddenWindow(SET_NAME_WINDOW, msgs.setName)
        win.clearChildren()
        // Current name label
        val currentNameLabel = addLabel(win, msgs.currentName + ": \u2026")
        addLabel(win, msgs.enterYourName)
        // Input control (desktop TextField or Android button with dialog)
        val controls = createNameInputControls(win)
        // Prefetch current name asynchronously
        prefillCurrentName(currentNameLabel, controls)
        // Error/info label
        val infoLabel = addLabel(win, "")
        infoLabel.setText("")
        // Save/Back
        addSaveAndBackButtons(win, controls, infoLabel)
        // Hiding everything first leaves the name window as the only one on screen.
        hideAll()
        show(win, true)
    }

    private fun createNameInputControls(win: Container): NameInputControls {
        val controls: NameInputControls
        // Desktop edits the name in a TextField; Android shows a button that opens the platform
        // text-input dialog and keeps the result in androidControls.
        if (!isAndroid()) {
            val nameField = win.addChild(TextField("")) // initial empty; will be filled later
            nameField.setFontSize(BaseAppConstants.FONT_BUTTON)
            nameField.setInsets(insets())
            controls = NameInputControls.desktop(nameField)
        } else {
            // Prevents a second dialog from opening while one is already up; it is reset in both
            // the entered and the canceled callbacks.
            var dialogOpen = false
            val androidControls = NameInputControls.android(null, "")
            val btn = addButton(win, "") {
                if (dialogOpen) return@addButton
                dialogOpen = true
                val mti = tetris.mobileTextInput
                if (mti != null) {
                    mti.showTextInput(
                        msgs.setName,
                        androidControls.getCurrentText(),
                        msgs.enterYourName,
                        false,
                        false,
                        24,
                        object : TextInputCallback {
                            override fun onTextEntered(text: String) {
                                // Only the text update goes to the render thread; the flag is
                                // cleared straight away on the callback's thread.
                                getApplication().enqueue { androidControls.setCurrentText(text) }
                                dialogOpen = false
                            }

                            override fun onCanceled() {
                                dialogOpen = false
                            }
                        }
                    )
                }
            }
            setButtonGray(btn)
            btn.setFontSize(BaseAppConstants.FONT_BUTTON)
            // Starts with the control's current text, which is "" until a name is entered or
            // prefilled.
            btn.setText(androidControls.getCurrentText())
            androidControls.androidFieldButton = btn
            controls = androidControls
        }
        return controls
    }

    /**
     * Exceptions thrown while making the request are swallowed, and the label then keeps its "…"
     * placeholder.
     */
    private fun prefillCurrentName(currentNameLabel: Label, controls: NameInputControls) {
        try {
            tetrisClient.getCurrentPlayerName { name ->
                getApplication().enqueue {
                    currentNameLabel.setText(msgs.currentName + ": " + name)
                    controls.setCurrentText(name)
                }
            }
        } catch (ignore: Exception) {
        }
    }

    private fun addSaveAndBackButtons(win: Container, controls: NameInputControls, infoLabel: Label) {
        val saveBtn = addButton(win, msgs.save) {
            // Input is trimmed first, so "   " becomes "" and gets the yellow prompt without any
            // server call.
            val newName = controls.getTrimmedText()
            if (newName.isBlank()) {
                infoLabel.setText(msgs.enterYourName)
                setLabelYellow(infoLabel)
                return@addButton
            }
            tetrisClient.setUserHumanName(newName) { ok, err ->
                getApplication().enqueue {
                    if (ok) {
                        infoLabel.setText("")
                        hideAll()
                        show(MAIN_WINDOW, true)
                    } else {
                        // A failure that has no message shows "Error" in red, and the window stays
                        // open so the user can retry.
                        infoLabel.setText(err ?: "Error")
                        setLabelRed(infoLabel)
                    }
                }
            }
        }
        setButtonBlue(saveBtn)
        val backBtn = addButton(win, msgs.back) {
            hideAll()
            show(MAIN_WINDOW, true)
        }
        setButtonGray(backBtn)
    }


    private fun showFriendsWindow() {
        switchStateFromLast(TetrisNetworkFriendsState(tetrisClient))
    }

    private fun showCreateLobbyWindow() {
        log.info("showCreateLobbyWindow")
        switchStateFromLast(TetrisNetworkCreateGameState())
    }

    private fun showJoinLobbyWindow() {
        log.info("showJoinLobbyWindow")
        switchStateFromLast(TetrisNetworkLobbyListState(tetrisClient))
    }


    private fun startGame(gameSettings: TetrisGameSettings, gameId: UUID) {
        log.info("game started (${gameId})")
        switchStateFromLast(TetrisNetworkGameState(gameSettings, tetrisClient, gameId))
    }

    private fun refreshJoinButton() {
        // If reading currentLobbies throws, the count falls back to 0; with 3 lobbies the label
        // becomes msgs.joinGame + " (3)" before decoration.
        val count = try {
            tetrisClient.currentLobbies.size
        } catch (e: Exception) {
            0
        }
        joinButton?.setText(
            buttonTextDecorator(
                msgs.joinGame + " (" + count + ")"
            )
        )
    }

    /**
     * The reply replaces the "connected" status text with the games-today count, unless the state
     * was disabled before the reply arrived.
     */
    private fun fetchAndRenderServerStats() {

        try {
            tetrisClient.getServerStats { sv ->
                getApplication().enqueue {
                    if (!isEnabled()) return@enqueue
                    statusLabel.setText(
                        String.format(msgs.gamesToday, sv.gamesToday)
                    )
                }
            }
        } catch (e: Exception) {
            log.warn("getServerStats failed", e)
        }

    }

    /**
     * Unregisters the listener and ignores any error while doing so; clearing the field makes a
     * repeated cleanup skip the removal.
     */
    override fun cleanup(app: Application?) {
        val l = lobbiesListener
        if (l != null) {
            try {
                tetrisClient.removeLobbiesChangedListener(l)
            } catch (ignore: Exception) {
            }
        }
        lobbiesListener = null
        super.cleanup(app)
    }

    /**
     * The window ids are keys shared by getOrCreateHiddenWindow, show and showOnly to find the
     * same window again.
     */
    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisNetworkState::class.java)
        const val MAIN_WINDOW = "network_game_window"
        const val CONNECTING_WINDOW = "connecting_window"
        const val CONNECTION_ERROR_WINDOW = "connection_error_window"
        const val SET_NAME_WINDOW = "set_name_window"
    }


}
