package com.valmeza.tetris.ui

import com.jme3.app.state.BaseAppState
import com.jme3.scene.Spatial
import com.jme3.system.AppSettings
import com.jme3.system.JmeContext
import com.jme3.system.NullContext
import com.simsilica.lemur.Label
import com.valmeza.app.ui.JmeAppSettings
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.states.TetrisMainMenuState
import org.junit.jupiter.api.AfterEach
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * The game as TetrisMain builds it, on jME's null context (no window, no sound), driven from the test
 * thread. Lemur leaves out its input and focus states on a context of type Headless, and the menus need
 * them, so the null context here reports itself as a display.
 */
abstract class AppTestBase {

    class WindowlessContext : NullContext() {
        override fun getType() = JmeContext.Type.Display
    }

    protected lateinit var app: TetrisUI

    /** Starts the app and waits for the main menu; beforeStart may replace parts of it first. */
    protected fun startApp(jas: JmeAppSettings, beforeStart: (TetrisUI) -> Unit = {}) {
        app = TetrisUI(jas, Messages())
        app.setSettings(AppSettings(true).apply {
            setWidth(1024); setHeight(768)
            setCustomRenderer(WindowlessContext::class.java)
            audioRenderer = null
        })
        beforeStart(app)
        app.start()
        awaitOnApp("main menu") { ready(TetrisMainMenuState::class.java) }
    }

    @AfterEach
    fun stopApp() {
        if (!::app.isInitialized || app.context?.isCreated != true) return
        app.stop(false)
        val until = System.currentTimeMillis() + 5_000
        while (app.context.isCreated && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** The state once attached and enabled. */
    protected fun <T : BaseAppState> ready(type: Class<T>): T? =
        app.stateManager.getState(type)?.takeIf { it.isInitialized && it.isEnabled }

    /** Runs on the render thread (wrapped, as jME's timed get takes a null result for a time-out). */
    protected fun <T> onApp(call: () -> T): T = app.enqueue(Callable { listOf(call()) }).get(10, TimeUnit.SECONDS)[0]

    /** Polls on the render thread until call gives a value. */
    protected fun <T : Any> awaitOnApp(what: String, call: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            if (app.context?.isCreated == true) onApp(call)?.let { return it }
            if (System.currentTimeMillis() > until) throw AssertionError(
                "timed out waiting for $what in ${onApp { shown<Label>().map { it.text.trim() } }}")
            Thread.sleep(20)
        }
    }

    /** What the GUI shows of that type; on the render thread. */
    protected inline fun <reified T : Spatial> shown(): List<T> {
        val found = mutableListOf<T>()
        app.guiNode.depthFirstTraversal { s: Spatial -> if (s is T) found += s }
        return found
    }
}
