package com.valmeza.tetris.ui.states

import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.jme3.lemur.BaseLemurState
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.MenuNavigatorState
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.app.state.AppState
import com.jme3.app.state.BaseAppState
import com.jme3.math.ColorRGBA
import com.jme3.renderer.Camera
import com.jme3.scene.Node
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base class for all UI states
 */
abstract class TetrisBaseState : BaseLemurState() {
    
    protected lateinit var tetris: TetrisUI
    protected lateinit var camera: Camera
    protected lateinit var msgs: Messages
    protected lateinit var guiNode: Node
    
    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisBaseState::class.java)

        const val MAIN_WINDOW = "main_window"
        const val SETTINGS_WINDOW = "settings_window"
        
        /**
         * Shared by every state instance through the companion object, not kept per state.
         */
        var statesAttached = mutableListOf<BaseAppState>()
        
        // Alpha values for transparency
        const val UI_ALPHA = 0.75f      // Background transparency
        const val BUTTON_ALPHA = 0.95f  // Button transparency
        const val LABEL_ALPHA = 0.95f   // Label transparency
    }
    
    /**
     * Apply transparency to a container's background
     */
    protected fun makeBackgroundTransparent(container: Container, alpha: Float = UI_ALPHA) {
        val bg = container.background
        // Only quad backgrounds with a colour are changed. Any other background, or a null colour,
        // is left as it is.
        if (bg is TbtQuadBackgroundComponent) {
            val color = bg.color
            if (color != null) {
                // Create a new color with the desired alpha
                val transparentColor = ColorRGBA(color.r, color.g, color.b, alpha)
                bg.color = transparentColor
            }
        }
    }
    
    /**
     * Apply transparency to a button background
     */
    protected fun makeButtonTransparent(button: ActionButton, alpha: Float = BUTTON_ALPHA) {
        val bg = button.background as? TbtQuadBackgroundComponent
        if (bg != null) {
            val color = bg.color
            if (color != null) {
                val transparentColor = ColorRGBA(color.r, color.g, color.b, alpha)
                bg.color = transparentColor
            }
        }
    }
    
    /**
     * Apply transparency to a label background
     */
    protected fun makeLabelTransparent(label: Label, alpha: Float = LABEL_ALPHA) {
        val bg = label.background as? TbtQuadBackgroundComponent
        if (bg != null) {
            val color = bg.color
            if (color != null) {
                val transparentColor = ColorRGBA(color.r, color.g, color.b, alpha)
                bg.color = transparentColor
            }
        }
    }
    
    /**
     * Helper to conditionally decorate button text if compactLabels is enabled.
     * @param label The label text
     * @param value Optional value to append (only shown in non-compact mode)
     * @param format Format string with 2 placeholders for label and value (default: "%s: %s")
     */
    protected fun buttonTextDecorator(label: String, value: String? = null, format: String = "%s: %s"): String {
        // This is treated as non-compact when baseApp is not a TetrisUI.
        val compact = (baseApp as? TetrisUI)?.compactLabels ?: false
        // The value is appended only in non-compact mode and only when it is not null. The format
        // needs two placeholders, filled with the label and then the value.
        val expectedText = if (!compact && value != null) {
               String.format(format, label, value)
        } else {
            label
        }
        return baseApp.buttonTextDecorator(expectedText)
    }
    
    /**
     * Usable only after initialize has set tetris.
     */
    protected val localStore: com.valmeza.common.store.LocalStore
        get() = tetris.jas.localStore


    
    override val standardScale: Float
        get() {
            val camHeight = tetris.camera.height.toFloat()
            // The scale is relative to a 720 px high screen. A 1080 px camera gives 1.5 and a 480
            // px camera gives about 0.67.
            return camHeight / 720f
        }
       
    override fun initialize(app: com.jme3.app.Application) {
        super.initialize(app)
        // Fails with a ClassCastException if the application is not a TetrisUI. Every lateinit
        // field used later depends on this assignment.
        tetris = app as TetrisUI        
        
        msgs = tetris.appMessages
        guiNode = tetris.guiNode
        camera = tetris.camera
        
        // Register this menu with navigator
        try {
            // Registration is optional. If the navigator state is absent, the call is skipped, and
            // any exception is swallowed so initialization still completes.
            tetris.stateManager.getState(MenuNavigatorState::class.java)?.registerMenu(this)
        } catch (e: Exception) {
            // Navigator state not available
        }
    }
    
    override fun cleanup(app: com.jme3.app.Application?) {
        log.info("cleanup")
        
        // Unregister from navigator
        try {
            tetris.stateManager.getState(MenuNavigatorState::class.java)?.unregisterMenu(this)
        } catch (e: Exception) {
            // Navigator state not available
        }
    }
    
    override fun update(tpf: Float) {
        super.update(tpf)
        
        // Apply transparency to all UI elements if they have solid backgrounds
        // This runs every frame to catch dynamically created windows
        if (isEnabled) {
            // This walks the whole gui tree every frame, so windows created after setup also get
            // the alpha. Rewriting the same alpha on every pass gives the same result each time.
            applyTransparencyToAllUI()
        }
    }
    
    /**
     * Apply transparency to all UI elements in the guiNode
     */
    private fun applyTransparencyToAllUI() {
        try {
            // Only top-level Containers are visited, so other direct children of guiNode keep
            // their colours.
            for (i in 0 until guiNode.children.size) {
                val child = guiNode.getChild(i)
                if (child is Container) {
                    makeBackgroundTransparent(child)
                    applyTransparencyToChildren(child)
                }
            }
        } catch (e: Exception) {
            log.error("Error applying transparency to UI", e)
        }
    }
    
    /**
     * Recursively apply transparency to all children of a container
     */
    private fun applyTransparencyToChildren(container: Container) {
        try {
            for (i in 0 until container.children.size) {
                val child = container.getChild(i)
                // ActionButton is tested before Label because a Lemur button is also a Label, so
                // buttons get BUTTON_ALPHA rather than LABEL_ALPHA.
                when (child) {
                    is ActionButton -> makeButtonTransparent(child)
                    is Label -> makeLabelTransparent(child)
                    is Container -> {
                        makeBackgroundTransparent(child)
                        applyTransparencyToChildren(child)
                    }
                }
            }
        } catch (e: Exception) {
            log.error("Error applying transparency to container children", e)
        }
    }
    
    // Dialogs and confirms are provided by BaseLemurState
    
    protected fun showYesNoConfirm(title: String, message: String, onYes: () -> Unit, onNo: () -> Unit): Container {
        // Use BaseLemurState's showConfirm which handles everything
        return showConfirm(title, message, onYes, onNo)
    }

    /**
     * Applies the alpha at once, so a new window does not show opaque until the next update pass.
     */
    override fun getOrCreateWindow(name: String, title: String?, setFocus: Boolean, visibleOnCreate: Boolean, bgColor: ColorRGBA): Container {
        val window = super.getOrCreateWindow(name, title, setFocus, visibleOnCreate, bgColor)
        makeBackgroundTransparent(window)
        return window
    }

    override fun getOrCreateHiddenWindow(name: String, title: String?): Container {
        val window = super.getOrCreateHiddenWindow(name, title)
        makeBackgroundTransparent(window)
        return window
    }
    
    override fun centerDec(win: Container) {
        // get pref of the window
        var pref = win.preferredSize.clone()
        var theScale = standardScale
        
        pref.multLocal(theScale)
        
        val maxWidth = appMaxWidth
        
        // Calculate max height
        val maxHeight = appMaxHeight
        
        // scale down until scaled preferences are within max bounds
        while (pref.x >= maxWidth || pref.y >= maxHeight) {
            theScale -= 0.05f
            // Rescales from the unscaled preferred size each time, so the steps do not compound.
            pref = win.preferredSize.clone()
            pref.multLocal(theScale)
        }
        
        val camH = camera.height.toFloat()
        val camW = camera.width.toFloat()
        
        win.setLocalScale(theScale)
        
        // Lemur panels extend downward from their origin, so the top edge sits half a scaled
        // height above the screen centre.
        val y = camH / 2f + pref.y / 2f
        // Centres horizontally using the scaled width.
        val x = (camW - pref.x) / 2f        
        win.setLocalTranslation(x, y, 0f)
    }
    
    /**
     * Override to get custom max width for state
     */
    override val appMaxWidth: Float
        get() {
            return if (isDesktop()) {
                camera.width * 0.9f           
            } else {
                camera.width * 0.9f
            }
        }
    
    /**
     * Hides all windows and drops their registration, so re-enabling the state has to create its
     * windows again.
     */
    override fun onDisable() {
        log.debug("onDisable: {}", javaClass)
        hideAll()
        clearRegisteredWindows()
    }


    protected fun detachState(clazz: Class<out AppState>) {
        val stateMng = tetris.stateManager
        var state = stateMng.getState(clazz)
        // getState returns only one instance of the class, so the loop repeats until no state of
        // that class remains attached.
        while (state != null) {
            stateMng.detach(state)
            state = stateMng.getState(clazz)
        }
        state = stateMng.getState(clazz)
        stateMng.detach(state)
    }
    
    protected fun detachState(state: BaseAppState) {
        detachState(state.javaClass)
    }
    
    protected fun attachState(newState: BaseAppState) {
        val stateMng = tetris.stateManager
        statesAttached.add(newState)
        log.debug("lastStateAttached/newState: {}", newState.javaClass)
        stateMng.attach(newState)
    }
    
    protected fun switchState(newState: BaseAppState) {
        detachState(this.javaClass)
        attachState(newState)
    }
    
    // Runs on the application thread: detaches all tracked states and this one, then attaches the new state
    protected fun switchStateFromLast(newState: BaseAppState) {
        // Runs later, on the application thread, so the detach and attach happen between frames.
        // statesAttached is cleared before attachState adds newState, so afterwards the list holds
        // only the new state.
        application.enqueue {
            log.info("detach: states count: {}", statesAttached.size)
            statesAttached.forEach {
                log.info("detach: state: {}", it.javaClass.simpleName)
                // A tracked state of the same class as newState is left attached here, although
                // the call below still detaches it if it is also this state's class.
                if (newState.javaClass == it.javaClass) {
                    log.info("same state no switching, could be issue?")
                } else {
                    log.info("switchStateFromLast, lastStateAttached: {}", it.javaClass)
                    detachState(it)
                }
            }
            log.info("detach: this: {}", this.javaClass.simpleName)
            // This state is detached by class, so it goes even if it was never added to
            // statesAttached.
            detachState(this.javaClass)
            statesAttached.clear()
            attachState(newState)
        }
    }   
    
    fun closeChild(child: AppState) {
    }

    fun onPrivacyPolicy() {
        switchStateFromLast(TetrisPrivacyPolicyState())
    }
    fun onMainMenu() {
        switchStateFromLast(TetrisMainMenuState())
    }
    fun onHighScores() = switchStateFromLast(TetrisHighScoreState())
    fun onAbout() {
        switchStateFromLast(TetrisAboutState())
    }
    
    fun onNewGame() = switchStateFromLast(TetrisNewGameState())
    
    fun onOpenPrivatePolicyInBrowser() {
        log.info("userlang: {}", System.getProperty("user.language"))
        tetris.jas.openInBrowser.open(msgs.privacyPolicyUrl)
    }
    
    fun onOpenGooglePlayStore() {
        tetris.jas.openInBrowser.open("https://play.google.com/store/apps/details?id=com.example.app")
    }
    
    fun onOpenItchIo() {
        tetris.jas.openInBrowser.open("https://games.example/blockgame")
    }
    
    fun updateContentDescription(description: String) {
        try {
            tetris.jas.contentDescription.accept(description)
        } catch (ex: Exception) {
            log.error("error", ex)
        }
    }
    
    fun onExit() {
        tetris.stop()
    }
    
    // BaseMenuState integration methods
    fun menuRootNode(): com.jme3.scene.Node? {
        // Return our guiNode if initialized, otherwise null
        return if (this::guiNode.isInitialized) guiNode else null
    }
    
    val backLabel: String get() {
        // Return localized back label
        return if (this::msgs.isInitialized) msgs.back else ""
    }
    
    /**
     * Called when back navigation is triggered by BaseMenuState
     * Override to handle back navigation
     */
    open fun onMenuBack() {
        // Default implementation - do nothing
        // Subclasses should override to handle back navigation
    }
    
    /**
     * Helper to add a congratulation/message label in a unified way.
     * Algorithm:
     * 1. Add label
     * 2. Set yellow color
     * 3. Set font size (parameter or default)
     */
    protected fun addCongratulationLabel(window: com.simsilica.lemur.Container, text: String, fontSize: Float = BaseAppConstants.FONT_INFO_SMALL): com.simsilica.lemur.Label {
        val l = addLabel(window, text)
        l.color = com.jme3.math.ColorRGBA.Yellow
        l.fontSize = fontSize
        return l
    }
    
    /**
     * Show statistics in non-modal window as overlay with Scores and Figures tabs
     * No buttons other than back and tab switching
     * @param usedAdvancedFigures Passed to the statistics renderer
     */
    protected fun showStatisticsWindows(
        keyPrefix: String,
        stats: com.valmeza.tetris.saved.GameStatistics,
        totalScore: Long,
        parentWindow: com.simsilica.lemur.Container? = null,
        usedAdvancedFigures: Boolean = false
    ) {
        val scoresKey = "${keyPrefix}_scores"
        val figuresKey = "${keyPrefix}_figures"
        
        // Render all statistics using the reusable renderer
        val renderedStats = com.valmeza.tetris.statistics.StatisticsRenderer.render(
            stats, 
            totalScore, 
            msgs, 
            usedAdvancedFigures
        )
        
        
        // ===== Score Statistics Window =====
        log.info("=== Statistics Rendering Debug ===")
        log.info("usedAdvancedFigures: $usedAdvancedFigures")
        log.info("totalScore: $totalScore")
        
        // The window is reused by key, so clearing it stops rows piling up when statistics are
        // shown again.
        val scoresWin = getOrCreateHiddenWindow(scoresKey, msgs.statistics)
        // Children are cleared before the rows and buttons are added back, so each call rebuilds
        // the window from scratch.
        scoresWin.clearChildren()
        
        // Title
        addLabel(scoresWin, msgs.earnedScoreStatistics) // Without score display
        
        // Just display the score statistics lines
        addLabelSmaller(scoresWin, msgs.lineClears)
        renderedStats.lineClearStats.forEach { 
            log.info("Line stat: ${it.format()}")
            addLabelSmaller(scoresWin, it.format())
        }
        
        addLabelSmaller(scoresWin, msgs.combos)
        renderedStats.comboStats.forEach { 
            log.info("Combo stat: ${it.format()}")
            addLabelSmaller(scoresWin, it.format())
        }
        
        log.info("Cracked cells stat: ${renderedStats.crackedCellsStat.formatNoIndent()}")
        addLabelSmaller(scoresWin, renderedStats.crackedCellsStat.formatNoIndent())
        
        log.info("Figures summary: ${renderedStats.figuresSummary.formatNoIndent()}")
        addLabelSmaller(scoresWin, renderedStats.figuresSummary.formatNoIndent())
        
        log.info("Time stat: ${renderedStats.timeStat.formatNoIndent()}")
        addLabelSmaller(scoresWin, renderedStats.timeStat.formatNoIndent())
        
        // ===== Figures Statistics Window =====
        val figuresWin = getOrCreateHiddenWindow(figuresKey, msgs.statistics)
        figuresWin.clearChildren()
        
        // Title for figures section - use existing figures label
        val totalFigures = renderedStats.figureStats.sumOf { it.count }
        // Just display total figures count
        addLabel(figuresWin, "${msgs.figuresUsed}: $totalFigures")
        
        // Figure statistics with colors
        log.info("=== Figure Statistics ===")
        log.info("figureCounts from stats: ${stats.figureCounts}")
        log.info("Number of figure stats to display: ${renderedStats.figureStats.size}")
        
        renderedStats.figureStats.forEach { figureStat ->
            log.info("Adding figure label: ${figureStat.format()} (type: ${figureStat.figureType})")
            // Display figure info without indentation
            val lbl = addLabelSmaller(figuresWin, figureStat.format())
            // Each figure row is coloured from its figure type, so the label matches the piece
            // colour.
            lbl.color = com.valmeza.tetris.client.ColorService.toColor(figureStat.figureType.color())
        }
        
        log.info("=== End Statistics Rendering Debug ===")
        
        // ===== Tab Navigation =====
        // Scores tab button on Figures window
        addButton(figuresWin, msgs.scoresTab) {
            hide(figuresWin)
            // Re-centred before showing because the window's preferred size depends on the rows
            // just added.
            centerDec(scoresWin)
            show(scoresWin)
        }
        
        // Back button on Figures window - return to parent window
        addButtonGray(figuresWin, msgs.back) {
            hide(figuresWin)
            // With no parent window, Back only hides this window and nothing else is shown.
            if (parentWindow != null) {
                show(parentWindow)
                // Re-center parent window when returning to it
                centerDec(parentWindow)
            }
        }
        
        // Figures tab button on Scores window
        addButton(scoresWin, msgs.figuresTab) {
            hide(scoresWin)
            centerDec(figuresWin)
            show(figuresWin)
        }
        
        // Back button on Scores window - return to parent window
        addButtonGray(scoresWin, msgs.back) {
            hide(scoresWin)
            if (parentWindow != null) {
                show(parentWindow)
                // Re-center parent window when returning to it
                centerDec(parentWindow)
            }
        }
        
        // Show scores window by default and hide all other windows
        hideAll()
        centerDec(scoresWin)
        show(scoresWin)
    }
}
