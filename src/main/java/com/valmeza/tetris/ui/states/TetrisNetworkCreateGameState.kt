/*
 * Shows the settings form for a new network game, then asks the shared client to create a lobby
 * with those settings. initSettings must run first, because each option block's current-value
 * lambda reads currentSettings. Each option callback replaces currentSettings with a copy that
 * changes one field, and Create reads the latest copy. Create registers a join-or-create callback
 * that moves to the lobby state, then sends createLobby. Cancel, or a failure while fetching the
 * client, returns to the network menu.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.jme3.app.Application
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNetworkCreateGameState : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisNetworkCreateGameState::class.java)
        const val CREATE_GAME_WINDOW = "create_game_window"

    }

    /**
     * Assigned only in initializeNetwork; if that assignment throws, a later Create click would
     * hit an uninitialized lateinit.
     */
    private lateinit var tetrisClient: TetrisClient
    /**
     * Replaced as a whole by copy() in every option callback, never changed in place.
     */
    private lateinit var currentSettings: TetrisGameSettings

    override fun onEnable() {
        // Initialize current settings
        initSettings()

        val createGameWindow = getOrCreateWindow(CREATE_GAME_WINDOW, msgs.createGame)

        // Settings UI
        addStartingLevelBlock(createGameWindow)
        addGameDurationBlock(createGameWindow)
        addNonStandardFiguresBlock(createGameWindow)

        addNextFiguresCountBlock(createGameWindow)

        // Action buttons
        addButton(createGameWindow, msgs.createGame) {
            log.info("Create chosen")
            // The lobby name and the player limit of 4 are fixed; the form exposes neither.
            createGameLobby("Tetris Game", 4)
        }

        val cancelBtn = addButton(createGameWindow, msgs.cancel) { onCancel() }
        setButtonGray(cancelBtn)
        centerDec(createGameWindow)

        // Runs after the form is built. If it calls onCancel, the state switches away right after
        // building its UI.
        initializeNetwork()

        updateContentDescription(msgs.createNetworkGame)
    }

    private fun initSettings() {
        // Load defaults from localStore or use default values
        val storedLevel = tetris.jas.localStore.get("tetris_default_level") as? Int
        val storedDuration = tetris.jas.localStore.get("tetris_default_duration") as? Int
        val storedAdvancedFigures = tetris.jas.localStore.get("tetris_default_advanced_figures") as? Boolean
        val storedNextFiguresCount = tetris.jas.localStore.get("tetris_next_figures_count") as? Int

        // Create new settings object with default values
        currentSettings = TetrisGameSettings(
            startingLevel = storedLevel ?: TetrisNewGameState.DEFAULT_LEVEL,
            gameDurationMinutes = storedDuration ?: TetrisNewGameState.GAME_DURATIONS[TetrisNewGameState.DEFAULT_DURATION_INDEX],
            useNonStandardFigures = storedAdvancedFigures ?: TetrisNewGameState.DEFAULT_NON_STANDARD_FIGURES,
            nextFiguresCount = storedNextFiguresCount ?: TetrisNewGameState.DEFAULT_NEXT_FIGURES_COUNT
        )
    }

    private fun initializeNetwork() {
        try {
            tetrisClient = tetris.tetrisClient

        } catch (e: Exception) {
            // The exception message is substituted into the localized connectionError text before
            // logging.
            log.error(msgs.connectionError.format(e.message), e)
            // Create cannot work without the client, so the player goes back to the network menu.
            onCancel()
        }
    }

    private fun addStartingLevelBlock(window: Container) {
        // Offers six levels, 0 through 5, each labelled through levelFormat with the word for
        // level; choosing one copies currentSettings with the new startingLevel.
        val options = createNumericOptions(0..5, { level ->
            msgs.levelFormat.format(msgs.level, level)
        }) { level ->
            currentSettings = currentSettings.copy(startingLevel = level)
        }

        // The trailing lambda gives addOptionButton the current startingLevel.
        addOptionButton(
            msgs.startLevel,
            msgs.startLevel,
            options,
            ::updateStartingLevelButton,
            window
        ) { currentSettings.startingLevel }
    }

    private fun updateStartingLevelButton(button: ActionButton, value: Int) {
        button.setText(
            buttonTextDecorator(msgs.startLevel, value.toString())
        )
    }

    private fun addGameDurationBlock(window: Container) {
        // The choices are exactly the entries of GAME_DURATIONS, shown as "<n> <minutes word>".
        val options = createListOptions(TetrisNewGameState.GAME_DURATIONS, { duration ->
            "$duration ${msgs.minutes}"
        }) { duration ->
            currentSettings = currentSettings.copy(gameDurationMinutes = duration)
        }

        addOptionButton(
            msgs.gameDuration,
            msgs.gameDuration,
            options,
            ::updateGameDurationButton,
            window
        ) { currentSettings.gameDurationMinutes }
    }

    private fun updateGameDurationButton(button: ActionButton, duration: Int) {
        button.setText(
            buttonTextDecorator(msgs.gameDuration, "$duration ${msgs.minutes}")
        )
    }

    private fun addNonStandardFiguresBlock(window: Container) {
        // Only the setter is passed; the on/off text comes from updateNonStandardFiguresButton.
        val options = createBooleanOptions { enabled ->
            currentSettings = currentSettings.copy(useNonStandardFigures = enabled)
        }

        addOptionButton(
            msgs.nonStandardFigures,
            msgs.nonStandardFigures,
            options,
            ::updateNonStandardFiguresButton,
            window
        ) { currentSettings.useNonStandardFigures }
    }

    private fun updateNonStandardFiguresButton(button: ActionButton, useNonStandardFigures: Boolean) {
        val onOffText = if (useNonStandardFigures) msgs.on else msgs.off
        button.setText(
            buttonTextDecorator(msgs.nonStandardFigures, onOffText)
        )
    }

    private fun updateNextFiguresCountButton(button: ActionButton, count: Int) {
        button.setText(
            buttonTextDecorator(msgs.nextFigures, count.toString())
        )
    }

    private fun addNextFiguresCountBlock(window: Container) {
        // Allows between one and five preview figures; zero is not offered.
        val options = createNumericOptions(1..5, { count ->
            "${msgs.nextFigures}: $count"
        }) { count ->
            currentSettings = currentSettings.copy(nextFiguresCount = count)
        }

        addOptionButton(
            msgs.nextFigures,
            msgs.nextFigures,
            options,
            ::updateNextFiguresCountButton,
            window
        ) { currentSettings.nextFiguresCount }
    }

    private fun createGameLobby(name: String, maxPlayers: Int) {
        log.info("try to create game: $name, $maxPlayers")

        // Use settings from currentSettings object
        val startingLevel = currentSettings.startingLevel
        val gameDurationMinutes = currentSettings.gameDurationMinutes
        val useNonStandardFigures = currentSettings.useNonStandardFigures
        val nextFiguresCount = currentSettings.nextFiguresCount

        log.info("Creating game with settings - level: $startingLevel, duration: $gameDurationMinutes minutes, non-standard figures: $useNonStandardFigures, next figures count: $nextFiguresCount")

        // The callback is registered before the create request is sent. The result is only logged,
        // and the switch to the lobby state happens whatever the result holds.
        tetrisClient.onJoinedOrCreated { result ->
            log.info("createGameLobby result: $result")
            // The lobby state gets the same client instance that created the lobby.
            val tetrisNetworkWaitingState = TetrisNetworkLobbyState(tetrisClient)
            switchStateFromLast(tetrisNetworkWaitingState)
        }

        tetrisClient.createLobby(
            name = name,
            maxPlayers = maxPlayers,
            startingLevel = startingLevel,
            gameDurationMinutes = gameDurationMinutes,
            useNonStandardFigures = useNonStandardFigures,
            nextFiguresCount = nextFiguresCount
        )
    }

    private fun onCancel() {
        val tetrisNetworkState = TetrisNetworkState()
        // Creates a new network menu state and switches to it from the last state.
        switchStateFromLast(tetrisNetworkState)
    }

    override fun cleanup(app: Application?) {
        super.cleanup(app)
    }
}
