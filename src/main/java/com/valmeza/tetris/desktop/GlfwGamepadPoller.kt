/*
 * Reads the D-pad of every gamepad GLFW recognizes once per frame and turns it into game or menu
 * actions. initialize allocates one native state buffer and records the gamepad ids once. update
 * ORs each direction across those pads. While a game state is enabled and unfinished, dispatchGame
 * edge-detects presses and auto-repeats some of them; otherwise menu actions go to a lazily found
 * MenuNavigatorState. cleanup frees the buffer, which stops update from doing anything.
 */
package com.valmeza.tetris.desktop

import com.valmeza.tetris.ui.MenuNavigatorState
import com.valmeza.tetris.ui.states.TetrisGameStateBase
import com.jme3.app.Application
import com.jme3.app.state.BaseAppState
import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN
import org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT
import org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT
import org.lwjgl.glfw.GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP
import org.lwjgl.glfw.GLFW.GLFW_PRESS
import org.lwjgl.glfw.GLFW.glfwGetGamepadName
import org.lwjgl.glfw.GLFW.glfwGetGamepadState
import org.lwjgl.glfw.GLFW.glfwGetJoystickGUID
import org.lwjgl.glfw.GLFW.glfwGetJoystickName
import org.lwjgl.glfw.GLFW.glfwJoystickIsGamepad
import org.lwjgl.glfw.GLFW.glfwJoystickPresent
import org.lwjgl.glfw.GLFWGamepadState
import org.slf4j.LoggerFactory

/**
 * Polls the D-pad of every GLFW gamepad each frame through the gamepad API.
 * While a `TetrisGameStateBase` is enabled it dispatches Rotate/Down/Left/Right
 * game actions (with auto-repeat for Down/Left/Right); otherwise it sends
 * `menu_*` actions to `MenuNavigatorState`.
 */
class GlfwGamepadPoller : BaseAppState() {

    private val log = LoggerFactory.getLogger(GlfwGamepadPoller::class.java)

    /**
     * One native buffer reused for every pad read; null means initialize failed before allocating,
     * or cleanup has run.
     */
    private var state: GLFWGamepadState? = null
    /**
     * Filled only during initialize, so a pad connected later is not polled.
     */
    private val gamepadIds = mutableListOf<Int>()

    private var nav: MenuNavigatorState? = null
    /**
     * Counts frames without a navigator; the warning is logged once, at exactly 300.
     */
    private var navLookupFailures = 0

    /**
     * pressed records whether the button was down on the last game-mode frame; lastFireMs is the
     * time of the last press dispatch.
     */
    private data class Held(var pressed: Boolean = false, var lastFireMs: Long = 0L)
    private val dpadState: Map<Int, Held> = mapOf(
        GLFW_GAMEPAD_BUTTON_DPAD_UP to Held(),
        GLFW_GAMEPAD_BUTTON_DPAD_DOWN to Held(),
        GLFW_GAMEPAD_BUTTON_DPAD_LEFT to Held(),
        GLFW_GAMEPAD_BUTTON_DPAD_RIGHT to Held(),
    )

    override fun initialize(app: Application) {
        try {
            state = GLFWGamepadState.calloc()
            // GLFW_JOYSTICK_LAST is an inclusive id, hence the +1.
            for (jid in 0 until GLFW.GLFW_JOYSTICK_LAST + 1) {
                if (glfwJoystickPresent(jid)) {
                    val name = glfwGetJoystickName(jid) ?: "?"
                    val guid = glfwGetJoystickGUID(jid) ?: "?"
                    if (glfwJoystickIsGamepad(jid)) {
                        gamepadIds.add(jid)
                        val padName = glfwGetGamepadName(jid) ?: name
                        log.info("GLFW gamepad #{}: '{}' (guid={}) — using gamepad API for D-pad", jid, padName, guid)
                    } else {
                        log.info("GLFW joystick #{}: '{}' (guid={}) — NOT in gamepad DB, no D-pad fallback", jid, name, guid)
                    }
                }
            }
        } catch (t: Throwable) {
            // If scanning throws after calloc succeeded, state is set and gamepadIds may be
            // partial, so polling still runs for the pads found.
            log.warn("GLFW gamepad poller init failed; D-pad nav will be stick-only", t)
        }
    }

    override fun update(tpf: Float) {
        val s = state ?: return
        if (gamepadIds.isEmpty()) return

        // Current D-pad state, ORed across all gamepads.
        val curUp = anyPadHas(s, GLFW_GAMEPAD_BUTTON_DPAD_UP)
        val curDown = anyPadHas(s, GLFW_GAMEPAD_BUTTON_DPAD_DOWN)
        val curLeft = anyPadHas(s, GLFW_GAMEPAD_BUTTON_DPAD_LEFT)
        val curRight = anyPadHas(s, GLFW_GAMEPAD_BUTTON_DPAD_RIGHT)

        val game = application.stateManager.getState(TetrisGameStateBase::class.java)
        if (game != null && game.isEnabled && !game.glass.isFinished()) {
            // Game play: UP=rotate (no repeat), LEFT/RIGHT/DOWN auto-repeat so
            // holding the D-pad slides/drops continuously.
            dispatchGame(game, GLFW_GAMEPAD_BUTTON_DPAD_UP, curUp, "Rotate", false)
            dispatchGame(game, GLFW_GAMEPAD_BUTTON_DPAD_DOWN, curDown, "Down", true)
            dispatchGame(game, GLFW_GAMEPAD_BUTTON_DPAD_LEFT, curLeft, "Left", true)
            dispatchGame(game, GLFW_GAMEPAD_BUTTON_DPAD_RIGHT, curRight, "Right", true)
            return
        }

        // Menu navigation: an action for every frame a direction is held.
        val n = nav ?: run {
            val found = application.stateManager.getState(MenuNavigatorState::class.java)
            if (found == null) {
                navLookupFailures++
                if (navLookupFailures == 300) {
                    log.warn("GlfwGamepadPoller: MenuNavigatorState still missing after 300 frames")
                }
                return
            }
            nav = found; found
        }
        // There is no edge detection here: at 60 fps, holding up sends about 60 menu_up actions a
        // second.
        if (curUp) n.dispatchAction("menu_up")
        if (curDown) n.dispatchAction("menu_down")
        if (curLeft) n.dispatchAction("menu_left")
        if (curRight) n.dispatchAction("menu_right")
        // Reset in-game hold state so transitioning back to play doesn't
        // carry over a stale "pressed".
        dpadState.values.forEach { it.pressed = false; it.lastFireMs = 0L }
    }

    private fun anyPadHas(s: GLFWGamepadState, btn: Int): Boolean {
        for (jid in gamepadIds) {
            // glfwGetGamepadState returns false for a pad that is gone or unmapped, and that pad
            // is skipped. The buffer is overwritten per pad, so each result is checked right away.
            if (glfwGetGamepadState(jid, s) && s.buttons(btn).toInt() == GLFW_PRESS) return true
        }
        return false
    }

    /**
     * Sends a press on the first frame a button is down and a release on the first frame it is up.
     * With repeat, holding from t=0 fires at 0, 100 and 200 ms but not at 150; the wall clock
     * decides, so gaps are at least 100 ms, rounded up to frame times. Rotate fires once per
     * press.
     */
    private fun dispatchGame(
        game: TetrisGameStateBase,
        btnConst: Int,
        pressed: Boolean,
        action: String,
        repeat: Boolean,
    ) {
        // Only the four D-pad constants have an entry; any other button is ignored.
        val held = dpadState[btnConst] ?: return
        val now = System.currentTimeMillis()
        if (pressed) {
            if (!held.pressed) {
                game.dispatchGameAction(action, true)
                held.pressed = true
                held.lastFireMs = now
            } else if (repeat && now - held.lastFireMs >= REPEAT_INTERVAL_MS) {
                game.dispatchGameAction(action, true)
                held.lastFireMs = now
            }
        } else if (held.pressed) {
            game.dispatchGameAction(action, false)
            held.pressed = false
        }
    }

    override fun cleanup(app: Application) {
        // Freeing errors are swallowed; nulling state makes any later update return at once.
        try { state?.free() } catch (e: Throwable) {}
        state = null
    }

    override fun onEnable() {}
    override fun onDisable() {}

    companion object {
        private const val REPEAT_INTERVAL_MS = 100L
    }
}
