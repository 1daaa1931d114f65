package com.valmeza.tetris.ui

import com.valmeza.tetris.ui.states.TetrisBaseState
import com.valmeza.tetris.ui.states.TetrisGameStateBase
import com.jme3.app.Application
import com.jme3.app.state.BaseAppState
import com.jme3.input.KeyInput
import com.jme3.input.RawInputListener
import com.jme3.input.controls.ActionListener
import com.jme3.input.controls.JoyButtonTrigger
import com.jme3.input.controls.KeyTrigger
import com.jme3.input.controls.Trigger
import com.jme3.input.event.JoyAxisEvent
import com.jme3.input.event.JoyButtonEvent
import com.jme3.input.event.KeyInputEvent
import com.jme3.input.event.MouseButtonEvent
import com.jme3.input.event.MouseMotionEvent
import com.jme3.input.event.TouchEvent
import com.jme3.math.ColorRGBA
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.simsilica.lemur.Button
import org.slf4j.LoggerFactory
import java.util.WeakHashMap

/**
 * Generic gamepad / keyboard navigator for "simple" menu states
 * (everything that registers itself via [registerMenu]).  Gameplay
 * states ([TetrisGameStateBase]) are skipped.
 *
 * Navigation walks the menu's scene graph, collects every Lemur
 * `Button` and keeps a per-state focus index.
 *
 * **Bindings**
 *  - keyboard arrows ↑↓←→   → previous/next button
 *  - keyboard Enter / numpad Enter → click the focused button
 *  - keyboard Escape        → click the button labelled "Back",
 *                             "Назад" etc (fallback: [TetrisBaseState.onMenuBack])
 *  - joystick button 0      → click focused button
 *  - joystick button 1      → Back
 *
 * **Cursor auto-hide**: as soon as a gamepad event arrives, the OS
 * mouse cursor is hidden.
 */
class MenuNavigatorState : BaseAppState() {

    private val log = LoggerFactory.getLogger(MenuNavigatorState::class.java)
    /**
     * Weak keys let a state's focus entry disappear once the state is otherwise unreferenced.
     */
    private val focusIndex = WeakHashMap<TetrisBaseState, Int>()
    private val menus = mutableListOf<TetrisBaseState>()
    /** Last button we highlighted — kept so we can restore its text and colour on focus loss. */
    private var lastHighlighted: Button? = null
    /** Timestamp (ms) of the last accepted directional action per action name,
     *  used to debounce repeated directional actions. */
    private val lastFiredMs = mutableMapOf<String, Long>()
    private var cursorHidden = false
    private var realJoyIds: Set<Int> = emptySet()
    /** Buttons we've already logged once.  Prevents flooding logs when
     *  the user presses a single button repeatedly. */
    private val loggedButtons = mutableSetOf<Pair<Int, Int>>()

    fun registerMenu(state: TetrisBaseState) {
        // Duplicate registration is ignored, which keeps the original position in the order used
        // by findActiveMenuState.
        if (state !in menus) menus.add(state)
    }

    fun unregisterMenu(state: TetrisBaseState) {
        menus.remove(state)
        focusIndex.remove(state)
    }

    /**
     * Hides the OS cursor once; it is never shown again by this state.
     */
    private fun hideCursor() {
        // Once hidden, the cursor stays hidden. A failed attempt leaves the flag false, so a later
        // event retries.
        if (cursorHidden) return
        try {
            application.inputManager.isCursorVisible = false
            cursorHidden = true
            log.info("Gamepad activity detected — hiding cursor.")
        } catch (e: Exception) {
            log.warn("Failed to hide cursor", e)
        }
    }

    /**
     * Hides the cursor as soon as any input from a real gamepad arrives.
     */
    private val cursorHider: RawInputListener = object : RawInputListener {
        override fun beginInput() {}
        override fun endInput() {}
        override fun onJoyAxisEvent(evt: JoyAxisEvent) {
            // Events from devices not classed as real gamepads are ignored. The 0.5 threshold
            // keeps small axis values from hiding the cursor.
            if (evt.joyIndex !in realJoyIds) return
            if (kotlin.math.abs(evt.value) > 0.5f) hideCursor()
        }
        override fun onJoyButtonEvent(evt: JoyButtonEvent) {
            if (evt.joyIndex !in realJoyIds) return
            // Set.add returns true only the first time, so each joyId/buttonId pair is logged
            // once.
            if (evt.isPressed && loggedButtons.add(evt.joyIndex to evt.button.buttonId)) {
                log.info("Gamepad button pressed: joyId={} buttonId={}",
                    evt.joyIndex, evt.button.buttonId)
            }
            if (evt.isPressed) hideCursor()
        }
        override fun onMouseMotionEvent(evt: MouseMotionEvent) {}
        override fun onMouseButtonEvent(evt: MouseButtonEvent) {}
        override fun onKeyEvent(evt: KeyInputEvent) {}
        override fun onTouchEvent(evt: TouchEvent) {}
    }

    /** Forwards pressed menu actions to [dispatchAction]. */
    private val actionListener = ActionListener { name, pressed, _ ->
        if (!pressed) return@ActionListener
        dispatchAction(name)
    }

    fun dispatchAction(name: String) {
        when (name) {
            MENU_UP, MENU_DOWN, MENU_LEFT, MENU_RIGHT -> {
                val now = System.currentTimeMillis()
                val last = lastFiredMs[name] ?: 0L
                // Only the four directions are debounced, each with its own timestamp. OK and Back
                // always fire. The first press fires because the default timestamp is 0.
                if (now - last < REPEAT_COOLDOWN_MS) return
                lastFiredMs[name] = now
            }
        }
        log.info("MenuNavigator.action: {}", name)
        // With no active menu the action is dropped, although a direction's timestamp is already
        // updated.
        val active = findActiveMenuState() ?: return
        when (name) {
            MENU_UP, MENU_LEFT -> shift(active, -1)
            MENU_DOWN, MENU_RIGHT -> shift(active, +1)
            MENU_OK -> activate(active)
            MENU_BACK -> safeBack(active)
        }
    }

    override fun initialize(app: Application) {
        val im = app.inputManager
        // Log every visible device before setting up the mappings.
        // See [GamepadInputDiscovery].
        val allJoysticks = im.joysticks ?: emptyArray()
        GamepadInputDiscovery.logEverything(allJoysticks)
        val realGamepads = GamepadInputDiscovery.realGamepads(allJoysticks)
        realJoyIds = realGamepads.map { it.joyId }.toSet()

        // Keyboard bindings are always registered.
        val upTriggers    = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_UP))
        val downTriggers  = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_DOWN))
        val leftTriggers  = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_LEFT))
        val rightTriggers = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_RIGHT))
        val okTriggers    = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_RETURN), KeyTrigger(KeyInput.KEY_NUMPADENTER))
        val backTriggers  = mutableListOf<Trigger>(KeyTrigger(KeyInput.KEY_ESCAPE))

        // Real gamepads contribute button 0 (OK) and button 1 (Back) only.
        for (j in realGamepads) {
            // Gamepads get OK/Back only; directions come from the keyboard alone.
            okTriggers   += JoyButtonTrigger(j.joyId, 0)
            backTriggers += JoyButtonTrigger(j.joyId, 1)
        }

        im.addMapping(MENU_UP,    *upTriggers.toTypedArray())
        im.addMapping(MENU_DOWN,  *downTriggers.toTypedArray())
        im.addMapping(MENU_LEFT,  *leftTriggers.toTypedArray())
        im.addMapping(MENU_RIGHT, *rightTriggers.toTypedArray())
        im.addMapping(MENU_OK,    *okTriggers.toTypedArray())
        im.addMapping(MENU_BACK,  *backTriggers.toTypedArray())
        val actions = arrayOf(MENU_UP, MENU_DOWN, MENU_LEFT, MENU_RIGHT, MENU_OK, MENU_BACK)
        im.addListener(actionListener, *actions)
        // Raw listener used only to detect gamepad activity for cursor hiding.
        im.addRawInputListener(cursorHider)
    }

    override fun cleanup(app: Application) {
        val im = app.inputManager
        // Each removal has its own try so one failure does not skip the remaining ones.
        try { im.removeListener(actionListener) } catch (_: Exception) {}
        try { im.removeRawInputListener(cursorHider) } catch (_: Exception) {}
        for (n in arrayOf(MENU_UP, MENU_DOWN, MENU_LEFT, MENU_RIGHT, MENU_OK, MENU_BACK)) {
            try { im.deleteMapping(n) } catch (_: Exception) {}
        }
    }

    override fun onEnable() {}
    override fun onDisable() {}

    /**
     * Skip [TetrisGameStateBase]; of the remaining enabled menus the
     * last registered one wins.
     */
    private fun findActiveMenuState(): TetrisBaseState? {
        var winner: TetrisBaseState? = null
        for (m in menus) {
            // Gameplay states are skipped even when enabled.
            if (m is TetrisGameStateBase) continue
            // No break here, so the last enabled menu in registration order wins.
            if (m.isEnabled) winner = m
        }
        return winner
    }

    /** Walk the menu's root node and collect every Button instance. */
    private fun collectButtons(state: TetrisBaseState): List<Button> {
        val out = mutableListOf<Button>()
        val root = state.menuRootNode() ?: return out
        walk(root, out)
        return out
    }

    private fun walk(spatial: Spatial, out: MutableList<Button>) {
        if (spatial is Button) out.add(spatial)
        if (spatial is Node) for (c in spatial.children) walk(c, out)
    }

    private fun shift(state: TetrisBaseState, delta: Int) {
        val buttons = collectButtons(state)
        if (buttons.isEmpty()) return
        val cur = focusIndex[state] ?: -1
        val next = when {
            // First move on a menu with no focus yet: forward lands on the first button, backward
            // on the last. Otherwise the index wraps both ways, e.g. cur=0, delta=-1, size=4 gives
            // ((-1 % 4) + 4) % 4 = 3. A stale index also wraps, e.g. cur=5, delta=+1, size=3 gives
            // 0.
            cur < 0 -> if (delta > 0) 0 else buttons.lastIndex
            else -> ((cur + delta) % buttons.size + buttons.size) % buttons.size
        }
        focusIndex[state] = next
        // Restore must run before highlight. Refocusing the same button would otherwise stash the
        // focus colour as its "previous" colour, and the text prefix check would see the old
        // decoration.
        restoreLast()
        highlight(buttons[next])
    }

    private fun activate(state: TetrisBaseState) {
        val buttons = collectButtons(state)
        // OK does nothing until a direction has set focus on this menu.
        val idx = focusIndex[state] ?: return
        // Buttons can change between presses, so a stored index may be out of range.
        val btn = buttons.getOrNull(idx) ?: return
        try { btn.click() } catch (e: Exception) {
            log.warn("MenuNavigator: button click failed for '{}'", btn.text, e)
        }
    }

    private fun safeBack(state: TetrisBaseState) {
        val wanted = state.backLabel.trim()
        val buttons = collectButtons(state)
        log.info("MenuNavigator.safeBack: state={} backLabel='{}' buttons={}",
            state.javaClass.simpleName, wanted, buttons.map { cleanedText(it) })
        // The state's own label is tried first, then the synonyms in list order; onMenuBack runs
        // only when nothing matches.
        if (clickByLabel(buttons, wanted)) return
        for (fb in BACK_SYNONYMS) {
            if (clickByLabel(buttons, fb)) return
        }
        log.info("MenuNavigator.safeBack: no Back/Exit button found, falling back to onMenuBack()")
        try { state.onMenuBack() } catch (e: Exception) {
            log.warn("MenuNavigator: onMenuBack failed", e)
        }
    }

    /** Strips menu decorations so labels can be matched reliably. */
    private fun cleanedText(button: Button): String {
        // A focused button's text carries FOCUS_PREFIX, so labels are matched on this stripped
        // form.
        return button.text
            .removePrefix(FOCUS_PREFIX)
            .removeSuffix(FOCUS_SUFFIX)
            .trim()
    }

    /**
     * "Focus" highlighting: we prefix the button's text with [FOCUS_PREFIX]
     * AND change its color.  The original colour is stashed via
     * [Button.setUserData] so we can restore it cleanly.
     */
    private fun highlight(btn: Button) {
        // The guard keeps a repeated highlight from stacking the prefix.
        if (!btn.text.startsWith(FOCUS_PREFIX)) {
            btn.text = FOCUS_PREFIX + btn.text
        }
        try {
            val current = btn.color
            if (current != null) {
                // The colour is saved only when one exists and before it is overwritten, so
                // restoreLast can put back the real original.
                btn.setUserData(USER_DATA_PREV_COLOR, current)
                btn.color = FOCUS_COLOR
            }
        } catch (_: Exception) {
            // The text prefix is enough if the colour can't be changed.
        }
        lastHighlighted = btn
    }

    private fun restoreLast() {
        val prev = lastHighlighted ?: return
        // Strip our text decorations.
        val t = prev.text
        // Only text carrying the prefix is rewritten; a label changed elsewhere since highlighting
        // is left alone.
        if (t.startsWith(FOCUS_PREFIX)) {
            prev.text = t.removePrefix(FOCUS_PREFIX).removeSuffix(FOCUS_SUFFIX)
        }
        // Restore colour, if we snapshotted one.
        try {
            val saved = prev.getUserData<Any?>(USER_DATA_PREV_COLOR)
            if (saved is ColorRGBA) {
                prev.color = saved
                // The saved colour is cleared after use so a later restore cannot reapply a stale
                // colour.
                prev.setUserData(USER_DATA_PREV_COLOR, null)
            }
        } catch (_: Exception) {}
        lastHighlighted = null
    }

    private fun clickByLabel(buttons: List<Button>, needle: String): Boolean {
        // A blank needle must not match, because startsWith("") is true for every label and would
        // click the first button.
        if (needle.isBlank()) return false
        val match = buttons.firstOrNull {
            val clean = cleanedText(it)
            // A prefix match also counts, so "Back" matches a label such as "Back to menu". The
            // first button in scene-graph order wins.
            clean.equals(needle, ignoreCase = true) || clean.startsWith(needle, ignoreCase = true)
        } ?: return false
        log.info("MenuNavigator.safeBack: clicking '{}'", match.text)
        try { match.click() } catch (e: Exception) {
            log.warn("MenuNavigator: back button click failed", e)
        }
        return true
    }

    companion object {
        const val MENU_UP = "menu_up"
        const val MENU_DOWN = "menu_down"
        const val MENU_LEFT = "menu_left"
        const val MENU_RIGHT = "menu_right"
        const val MENU_OK = "menu_ok"
        const val MENU_BACK = "menu_back"

        /**
         * Text put around the focused button's label; the prefix indents
         * the focused entry, the suffix is empty.
         */
        const val FOCUS_PREFIX = "  "
        const val FOCUS_SUFFIX = ""
        /** Userdata key holding the button's pre-focus colour. */
        private const val USER_DATA_PREV_COLOR = "menuNavPrevColor"
        /** Colour used to mark the focused button. */
        private val FOCUS_COLOR = ColorRGBA.Yellow

        /**
         * Minimum gap (ms) between two fires of the SAME direction.
         */
        private const val REPEAT_COOLDOWN_MS = 220L

        /**
         * Fallback labels for "go back".  We try the per-state
         * [TetrisBaseState.backLabel] first, then walk this list in order.
         */
        private val BACK_SYNONYMS = listOf(
            "Back",
            "Назад",
            "Cancel",
            "Отмена",
            "Main Menu",
            "Главное меню",
            "Lobby",
            "Лобби",
            "Exit",
            "Выход",
            "Quit"
        )
    }
}
