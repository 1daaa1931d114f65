/*
 * Shows the new-game menu, where the player picks the starting level, game duration, non-standard
 * figures and how many next figures to preview before starting. onEnable fills currentSettings
 * first, from the constructor argument or from stored defaults, and then builds the windows whose
 * option callbacks replace it. onStart clears any saved snapshot, passes the final settings to
 * TetrisGameState and disables this state.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.saved.SavedGameManager
import com.simsilica.lemur.ActionButton
import org.slf4j.LoggerFactory

class TetrisNewGameState @JvmOverloads constructor(
    private val gameSettings: TetrisGameSettings? = null
) : TetrisBaseState() {

    companion object {
        val log = LoggerFactory.getLogger(TetrisNewGameState::class.java)

        const val DEFAULT_LEVEL = 0
        val GAME_DURATIONS = listOf(5, 10, 15)
        const val DEFAULT_DURATION_INDEX = 0
        const val DEFAULT_NON_STANDARD_FIGURES = false
        const val DEFAULT_NEXT_FIGURES_COUNT = 3
    }

    /**
     * Set only by initSettings. It is replaced by copy() on each option change, so it must be
     * initialised before onStart or any option callback reads it.
     */
    private lateinit var currentSettings: TetrisGameSettings

    /**
     * Settings passed to the constructor win outright. Otherwise each stored value is read with a
     * safe cast, so a missing key or a value of the wrong type falls back to its default. For
     * example, no stored duration gives GAME_DURATIONS[0] = 5 minutes.
     */
    private fun initSettings() {
        currentSettings = gameSettings ?: run {
            val level = tetris.jas.localStore.get("tetris_default_level") as? Int ?: DEFAULT_LEVEL
            val duration = tetris.jas.localStore.get("tetris_default_duration") as? Int ?: GAME_DURATIONS[DEFAULT_DURATION_INDEX]
            val advanced = tetris.jas.localStore.get("tetris_default_advanced_figures") as? Boolean ?: DEFAULT_NON_STANDARD_FIGURES
            val nextCount = tetris.jas.localStore.get("tetris_next_figures_count") as? Int ?: DEFAULT_NEXT_FIGURES_COUNT

             TetrisGameSettings(
                startingLevel = level,
                gameDurationMinutes = duration,
                useNonStandardFigures = advanced,
                nextFiguresCount = nextCount,
             )
        }
    }

    fun onStart() {
        log.info(
            "start game with settings - level: ${currentSettings.startingLevel}, duration: ${currentSettings.gameDurationMinutes} minutes, non-standard figures: ${currentSettings.useNonStandardFigures}"
        )
        // Clear any previously saved snapshot when starting a new game
        try {
            // A failure here is only logged, so a broken store never blocks starting the game.
            SavedGameManager.withPrefix(localStore).clear()
        } catch (e: Exception) {
            log.error("Failed to clear saved snapshot before starting new game", e)
        }
        // The TetrisGameState receives the settings object as it stands now, including every
        // option chosen in this menu.
        switchState(TetrisGameState(currentSettings))
        onDisable()
    }

    private fun updateNonStandardFiguresButton(button: ActionButton, isAdvanced: Boolean) {
        val status = if (isAdvanced) msgs.on else msgs.off
        button.text = buttonTextDecorator(msgs.nonStandardFigures, status)
    }

    private fun updateStartingLevelButton(button: ActionButton, level: Int) {
        button.text = buttonTextDecorator(msgs.startLevel, "$level")
    }

    private fun updateGameDurationButton(button: ActionButton, duration: Int) {
        button.text = buttonTextDecorator(msgs.gameDuration, "$duration")
        log.info("set new title: {}", button.text)
    }

    private fun addStartingLevelBlock() {
        // Offers levels 0 through 5 inclusive. Choosing one swaps in a copied settings object
        // rather than changing the existing one.
        val options = createNumericOptions(0..5, {level -> String.format(msgs.levelFormat, msgs.level, level)}) { level ->
            currentSettings = currentSettings.copy(startingLevel = level)
        }
        // The trailing lambda reads currentSettings when it is invoked, so it reports the latest
        // copy rather than the value at build time.
        addOptionButton(
            buttonText = msgs.startLevel,
            winTitle = msgs.startLevel,
            options = options,
            updateTitle = ::updateStartingLevelButton
        ) { currentSettings.startingLevel }
    }

    private fun addGameDurationBlock() {
        val options = createListOptions(GAME_DURATIONS, {duration -> duration.toString()}) { duration ->
            currentSettings = currentSettings.copy(gameDurationMinutes = duration)
        }
        addOptionButton(
            buttonText = msgs.gameDuration,
            winTitle = msgs.gameDuration,
            options = options,
            updateTitle = ::updateGameDurationButton
        ) { currentSettings.gameDurationMinutes }
    }

    private fun addNonStandardFiguresBlock() {
        val options = createBooleanOptions { isAdvanced ->
            currentSettings = currentSettings.copy(useNonStandardFigures = isAdvanced)
        }
        addOptionButton(
            buttonText = msgs.nonStandardFigures,
            winTitle = msgs.nonStandardFigures,
            options = options,
            updateTitle = ::updateNonStandardFiguresButton
        ) { currentSettings.useNonStandardFigures }
    }

    private fun updateNextFiguresCountButton(button: ActionButton, count: Int) {
        button.text = buttonTextDecorator(msgs.nextFigures, "$count")
    }

    private fun addNextFiguresCountBlock() {
        // Offers 1 through 5 figures inclusive, with each label built from the localized
        // next-figures text and the count.
        val options = createNumericOptions(1..5, { count -> "${msgs.nextFigures}: $count" }) { count ->
            currentSettings = currentSettings.copy(nextFiguresCount = count)
        }
        addOptionButton(
            buttonText = msgs.nextFigures,
            winTitle = msgs.nextFigures,
            options = options,
            updateTitle = ::updateNextFiguresCountButton
        ) { currentSettings.nextFiguresCount }
    }

    private fun createSettingsWindow() {
        // The four option blocks are added after this window is obtained, and the window is then
        // detached from its parent.
        val settingsWindow = getOrCreateWindow("settings_window", msgs.settings)

        addStartingLevelBlock();
        addGameDurationBlock();
        addNonStandardFiguresBlock();
        addNextFiguresCountBlock();

        settingsWindow.removeFromParent()
    }

    override fun onEnable() {
        // Removes any game state still attached before this menu is built.
        detachState(TetrisGameState::class.java)

        // Must run before createSettingsWindow, because the option blocks read currentSettings
        // when they are built.
        initSettings()

        val mainWindow = getOrCreateWindow("main_window", msgs.newGame)

        createSettingsWindow()

        addButton(mainWindow, msgs.toStart) { onStart() }
        setButtonGray(addButton(mainWindow, msgs.mainMenu) { onMainMenu() })

        centerDec(mainWindow)

        // Gives a text outline of the screen's entries and passes it to updateContentDescription.
        val description = "${msgs.newGame}\n" +
            " ${msgs.gameSettings}\n" +
            " ${msgs.startLevel} (click to show/hide options)\n" +
            " ${msgs.gameDuration} (click to show/hide options)\n" +
            " ${msgs.nonStandardFigures} (click to show/hide options)\n" +
            " ${msgs.toStart}\n" +
            " ${msgs.mainMenu}"

        updateContentDescription(description)
    }
}
