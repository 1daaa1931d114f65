/*
 * The settings screen copies saved preferences from the local store into private fields, builds
 * option buttons that edit those fields, and writes every field back when saving. onEnable runs
 * loadSettings before building any block, and any key that is missing or holds a value of another
 * type falls back to a default. The option buttons only change the in-memory fields, and nothing
 * is stored until onSaveSettings puts every key, calls save and returns to the main menu. One
 * exception is the floating-figures choice, which also updates a running
 * TetrisFloatingFiguresState at once. The control set is picked on a separate state.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.ui.controls.ControlSet
import com.simsilica.lemur.ActionButton
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisSettingsState : TetrisBaseState() {
    private var useNonStandardFigures = false
    private var selectedLanguage: String = "en"
    private var selectedStartingLevel: Int = 0
    /**
     * These initial values are replaced by loadSettings each time the state is enabled, so they
     * only hold before the first onEnable.
     */
    private var selectedGameDuration: Int = TetrisNewGameState.GAME_DURATIONS[TetrisNewGameState.DEFAULT_DURATION_INDEX]
    private var selectedNextFiguresCount: Int = DEFAULT_NEXT_FIGURES_COUNT
    private var floatingFiguresEnabled: Boolean = true
    private var netAtStartEnabled: Boolean = DEFAULT_NET_AT_START
    private var selectedControlSet: ControlSet = ControlSet.DEFAULT_CONTROL_SET

    override fun onEnable() {
        // This must run before createSettingsWindow because the control-set label is read from
        // selectedControlSet when the block is built. Run after it, the label would show the
        // default instead of the stored set.
        loadSettings()
        val mainWindow = getOrCreateWindow("main_window", msgs.settings)
        createSettingsWindow()
        // The save and main-menu buttons are added after createSettingsWindow, so in main_window
        // they come after the control-set button.
        val saveButton = addButton(mainWindow, msgs.saveSettings) { onSaveSettings() }
        setButtonBlue(saveButton)
        val mainMenuButton = addButton(mainWindow, msgs.mainMenu) { onMainMenu() }
        setButtonGray(mainMenuButton)
        log.info("center it")
        centerDec(mainWindow)
        updateContentDescription("${msgs.settings}\n " +
                "${msgs.language} (click to show/hide options)\n " +
                "${msgs.startLevel} (click to show/hide options)\n " +
                "${msgs.gameDuration} (click to show/hide options)\n " +
                "${msgs.nonStandardFigures} (click to show/hide options)\n " +
                "${msgs.floatingFigures} (click to show/hide options)\n " +
                "${msgs.saveSettings}\n " +
                "${msgs.mainMenu}")
    }

    // --------------------------------------
    // Load settings from the local store
    // --------------------------------------

    private fun loadSettings() {
        // The as? cast turns a missing key or a non-String value into null, so the choice falls
        // back to the language the messages currently use.
        val storedLang = tetris.jas.localStore.get(SETTINGS_LANGUAGE_KEY) as? String
        selectedLanguage = storedLang ?: tetris.messages.lang

        // A stored 3 gives level 3. With no key, or a non-Int value, the level is
        // TetrisNewGameState.DEFAULT_LEVEL.
        val storedLevel = tetris.jas.localStore.get(SETTINGS_DEFAULT_LEVEL_KEY) as? Int
        selectedStartingLevel = storedLevel ?: TetrisNewGameState.DEFAULT_LEVEL

        val storedDuration = tetris.jas.localStore.get(SETTINGS_DEFAULT_DURATION_KEY) as? Int
        selectedGameDuration = storedDuration ?: TetrisNewGameState.GAME_DURATIONS[TetrisNewGameState.DEFAULT_DURATION_INDEX]

        val storedAdvancedFigures = tetris.jas.localStore.get(SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY) as? Boolean
        useNonStandardFigures = storedAdvancedFigures ?: TetrisNewGameState.DEFAULT_NON_STANDARD_FIGURES

        val storedNextFiguresCount = tetris.jas.localStore.get(SETTINGS_NEXT_FIGURES_COUNT_KEY) as? Int
        selectedNextFiguresCount = storedNextFiguresCount ?: DEFAULT_NEXT_FIGURES_COUNT

        val storedFloatingFigures = tetris.jas.localStore.get(SETTINGS_FLOATING_FIGURES_KEY) as? Boolean
        // The fallback of true matches the field initializer, so floating figures start on until
        // the player saves a choice.
        floatingFiguresEnabled = storedFloatingFigures ?: true

        // This goes through the companion helper, so this screen and any other caller read the
        // same key with the same default.
        netAtStartEnabled = isNetAtStartEnabled(tetris.jas.localStore)

        // This key is a literal that must match the one written in onSaveSettings. The value is
        // the enum ordinal, not its name.
        val storedControlSet = tetris.jas.localStore.get("tetris_control_set") as? Int
        selectedControlSet = if (storedControlSet != null) {
            ControlSet.fromOrdinal(storedControlSet)
        } else {
            ControlSet.DEFAULT_CONTROL_SET
        }
    }

    // --------------------------------------
    // Create UI blocks
    // --------------------------------------

    private fun createSettingsWindow() {
        // The window is fetched, or created if absent, and then detached again once all blocks
        // have been added.
        val settingsWindow = getOrCreateWindow("settings_window", msgs.settings)
        // Language
        addLanguageBlock()
        // Starting level
        addStartingLevelBlock()
        // Game duration
        addGameDurationBlock()
        // Non-standard figures
        addNonStandardFiguresBlock()
        // Next figures count
        addNextFiguresCountBlock()
        // Floating figures
        addFloatingFiguresBlock()
        // Net at start
        addNetAtStartBlock()
        // Control set
        addControlSetBlock()
        // removeFromParent detaches settings_window from its parent node after the blocks are
        // built.
        settingsWindow.removeFromParent()
    }

    // 1) Language block
    private fun updateLanguageButton(button: ActionButton, lang: String) {
        val langName = tetris.messages.get("", lang, lang)
        button.text = buttonTextDecorator(msgs.language, langName)
    }

    private fun addLanguageBlock() {
        val block = tetris.messages.defBlock()
        // Each code is labelled from the default message block, using the code itself as the
        // fallback. Picking one only sets selectedLanguage; the app language changes in
        // onSaveSettings.
        val languageOptions = createListOptions(LANGUAGES, { block.get(it, it) }, { selectedLanguage = it })
        addOptionButton(msgs.language, msgs.language, languageOptions, ::updateLanguageButton) { selectedLanguage }
    }

    // 2) Starting level block
    private fun updateStartingLevelButton(button: ActionButton, selectedStartingLevel: Int) {
        button.text = buttonTextDecorator(msgs.startLevel, "$selectedStartingLevel")
    }

    private fun addStartingLevelBlock() {
        // The range 0..5 is inclusive, so there are six options. Each label is msgs.levelFormat
        // filled with the level caption and the number.
        val levelOptions = createNumericOptions((0..5), { String.format(msgs.levelFormat, msgs.level, it) }) { selectedStartingLevel = it }
        addOptionButton(msgs.startLevel, msgs.startLevel, levelOptions, ::updateStartingLevelButton) { selectedStartingLevel }
    }

    // 3) Game duration block
    private fun updateGameDurationButton(button: ActionButton, selectedGameDuration: Int) {
        button.text = buttonTextDecorator(msgs.gameDuration, "$selectedGameDuration")
    }

    private fun addGameDurationBlock() {
        // The options mirror TetrisNewGameState.GAME_DURATIONS in list order, and each is shown as
        // the bare number.
        val durationOptions = createListOptions(TetrisNewGameState.GAME_DURATIONS, { "$it" }, { selectedGameDuration = it })
        addOptionButton(msgs.gameDuration, msgs.gameDuration, durationOptions, ::updateGameDurationButton) { selectedGameDuration }
    }

    // 4) Nonstandard figures block
    private fun updateNonStandardFiguresButton(button: ActionButton, useNonStandardFigures: Boolean) {
        val onOff = if (useNonStandardFigures) msgs.on else msgs.off
        button.text = buttonTextDecorator(msgs.nonStandardFigures, onOff)
    }

    private fun addNonStandardFiguresBlock() {
        val figuresOptions = createBooleanOptions { useNonStandardFigures = it }
        addOptionButton(msgs.nonStandardFigures, msgs.nonStandardFigures, figuresOptions, ::updateNonStandardFiguresButton) { useNonStandardFigures }
    }

    // 5) Next figures count block
    private fun updateNextFiguresCountButton(button: ActionButton, count: Int) {
        button.text = buttonTextDecorator(msgs.nextFiguresCount, "$count")
    }

    private fun addNextFiguresCountBlock() {
        // The range 1..5 gives five choices, and the default of 3 sits among them.
        val countOptions = createNumericOptions(1..5, { "${msgs.nextFiguresCount}: $it" }) { selectedNextFiguresCount = it }
        addOptionButton(msgs.nextFiguresCount, msgs.nextFiguresCount, countOptions, ::updateNextFiguresCountButton) { selectedNextFiguresCount }
    }

    // 6) Floating figures block
    private fun updateFloatingFiguresButton(button: ActionButton, enabled: Boolean) {
        val onOff = if (enabled) msgs.on else msgs.off
        button.text = buttonTextDecorator(msgs.floatingFigures, onOff)
    }

    private fun addFloatingFiguresBlock() {
        val figuresOptions = createBooleanOptions {
            floatingFiguresEnabled = it
            // Update floating figures state if it exists
            val floatingFiguresState = stateManager.getState(TetrisFloatingFiguresState::class.java)
            // toggleFloatingFigures flips the state, so it is called only when the running state
            // differs from the new choice; an unconditional call would undo a match. When no such
            // state is attached, only the field changes.
            if (floatingFiguresState != null && floatingFiguresState.areFloatingFiguresEnabled() != it) {
                floatingFiguresState.toggleFloatingFigures()
            }
        }
        addOptionButton(msgs.floatingFigures, msgs.floatingFigures, figuresOptions, ::updateFloatingFiguresButton) { floatingFiguresEnabled }
    }

    // 7) Net at start block
    private fun updateNetAtStartButton(button: ActionButton, enabled: Boolean) {
        val onOff = if (enabled) msgs.on else msgs.off
        button.text = buttonTextDecorator(msgs.netAtStart, onOff)
    }

    private fun addNetAtStartBlock() {
        val options = createBooleanOptions { netAtStartEnabled = it }
        addOptionButton(msgs.netAtStart, msgs.netAtStart, options, ::updateNetAtStartButton) { netAtStartEnabled }
    }

    // --------------------------------------
    // Add control set button
    // --------------------------------------

    private fun getLocalizedControlSetName(controlSet: ControlSet): String {
        // This is an exhaustive when over ControlSet used as an expression, so adding an enum
        // constant will not compile until a branch is added here.
        return when (controlSet) {
            ControlSet.NONE -> msgs.controlSetNone
            ControlSet.STANDARD -> msgs.controlSetStandard
            ControlSet.ROTATED_SWAP -> msgs.controlSetRotatedSwap
            ControlSet.VERTICAL_COMPACT -> msgs.controlSetVerticalCompact
            ControlSet.VERTICAL_COMPACT_2 -> msgs.controlSetVerticalCompact2
        }
    }

    private fun updateControlSetButton(button: ActionButton, controlSet: ControlSet) {
        button.text = buttonTextDecorator(msgs.controlSet, getLocalizedControlSetName(controlSet))
    }

    private fun addControlSetBlock() {
        // Unlike the other blocks, this is a plain button in main_window that opens another state
        // instead of listing options. Its label is set once, from selectedControlSet.
        val controlSetButton = addButton(win("main_window"), msgs.controlSet) { openControlSetMenu() }
        updateControlSetButton(controlSetButton, selectedControlSet)
    }

    private fun openControlSetMenu() {
        // Nothing here assigns selectedControlSet. In this class it only changes when loadSettings
        // reads the stored value.
        switchState(TetrisControlSetState())
    }

    // --------------------------------------
    // Save all settings
    // --------------------------------------
    fun onSaveSettings() {
        // Every field is written, changed or not, and save() runs once after all the puts.
        tetris.jas.localStore.apply {
            put(SETTINGS_LANGUAGE_KEY, selectedLanguage)
            put(SETTINGS_DEFAULT_LEVEL_KEY, selectedStartingLevel)
            put(SETTINGS_DEFAULT_DURATION_KEY, selectedGameDuration)
            put(SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY, useNonStandardFigures)
            put(SETTINGS_NEXT_FIGURES_COUNT_KEY, selectedNextFiguresCount)
            put(SETTINGS_FLOATING_FIGURES_KEY, floatingFiguresEnabled)
            put(SETTINGS_NET_AT_START_KEY, netAtStartEnabled)
            // The ordinal is stored, so reordering the ControlSet constants would change what a
            // saved number means.
            put("tetris_control_set", selectedControlSet.ordinal)
            save()
        }
        // Only update language if it's different from current app language
        if (selectedLanguage != tetris.messages.lang) {
            tetris.lang = selectedLanguage
        }
        // Saving always ends by leaving the screen for the main menu.
        onMainMenu()
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisSettingsState::class.java)

        /**
         * Living in the companion lets code without an instance of this state read the flag. A
         * missing or non-Boolean value yields DEFAULT_NET_AT_START, which is true.
         */
        fun isNetAtStartEnabled(localStore: LocalStore): Boolean {
            return localStore.get(SETTINGS_NET_AT_START_KEY) as? Boolean ?: DEFAULT_NET_AT_START
        }

        /**
         * There are ten language codes, and the language options are listed in this order.
         */
        val LANGUAGES = listOf("en", "ru", "es", "de", "fr", "ko", "ja", "zh", "it", "pt")
        /**
         * These strings are the store keys, so renaming one leaves previously saved values unread
         * and the defaults apply.
         */
        const val SETTINGS_LANGUAGE_KEY = "tetris_language"
        const val SETTINGS_DEFAULT_LEVEL_KEY = "tetris_default_level"
        const val SETTINGS_DEFAULT_DURATION_KEY = "tetris_default_duration"
        const val SETTINGS_DEFAULT_ADVANCED_FIGURES_KEY = "tetris_default_advanced_figures"
        const val SETTINGS_NEXT_FIGURES_COUNT_KEY = "tetris_next_figures_count"
        const val SETTINGS_FLOATING_FIGURES_KEY = "tetris_floating_figures"
        const val SETTINGS_NET_AT_START_KEY = "tetris_net_at_start"
        const val DEFAULT_NEXT_FIGURES_COUNT = 3
        const val DEFAULT_NET_AT_START = true
    }
}
