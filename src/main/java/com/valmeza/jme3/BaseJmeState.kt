/*
 * Base jME app state that, on initialize, caches the application's camera, scene nodes and asset
 * manager and records itself under its name in a registry shared by all instances. Subclasses use
 * those fields and helpers to swap states: switchState detaches the state found by this one's
 * class, then attaches another, passed either directly or by registry name. A single-thread
 * executor is created on first request and shut down in cleanup. The fields and name-based attach
 * only work after initialize has run.
 */
package com.valmeza.jme3

import com.valmeza.app.ui.JmeApplication
import com.jme3.app.Application
import com.jme3.app.state.AppState
import com.jme3.app.state.BaseAppState
import com.jme3.asset.AssetManager
import com.jme3.renderer.Camera
import com.jme3.scene.Node
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base AppState with shared access to the application, camera, scene nodes and asset manager.
 * Registered states can be attached by name.
 */
open class BaseJmeState(val name: String) : BaseAppState() {
    protected lateinit var app: JmeApplication
    protected lateinit var camera: Camera
    protected lateinit var guiNode: Node
    protected lateinit var rootNode: Node
    protected lateinit var assetManager: AssetManager

    private var executor: ExecutorService? = null

    override fun initialize(app: Application) {
        this.app = app as JmeApplication
        this.camera = this.app.getCamera()
        this.guiNode = this.app.getGuiNode()
        this.rootNode = this.app.getRootNode()
        this.assetManager = this.app.getAssetManager()
        // A duplicate name overwrites the earlier entry, and cleanup leaves the entry in place, so
        // a detached state can be reattached by name.
        states.put(name, this)
    }

    protected fun executor(): ExecutorService {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
        return executor!!
    }

    override fun cleanup(app: Application) {
        log.info("cleanup")
        if (executor != null) {
            // Shutdown lets already queued tasks finish; nulling the field makes the next
            // executor() call create a fresh one.
            executor!!.shutdown()
            executor = null
        }
    }

    override fun onEnable() {
    }

    override fun onDisable() {
    }

    protected fun switchState(newState: BaseAppState) {
        detachState()
        attachState(newState)
    }

    protected fun attachState(newState: BaseAppState) {
        app.getStateManager().attach(newState)
    }

    protected fun attachState(stateName: String) {
        // Only states that have already run initialize are found here; an unknown name logs a
        // warning and attaches nothing.
        val stateToAttach = states.get(stateName)
        if (stateToAttach == null) {
            log.warn("Not found state " + stateName + " to attach")
            return
        }
        app.getStateManager().attach(stateToAttach)
    }

    protected fun detachState() {
        detachState(this.javaClass)
    }

    protected fun detachState(clazz: Class<out AppState?>) {
        val stateManager = app.getStateManager()
        val curState: AppState? = stateManager.getState(clazz)
        stateManager.detach(curState)
    }

    /*
	 * Whether the current platform is Android.
	 */
    protected val isAndroid: Boolean
        get() {
            val platform = JmeSystem.getPlatform()
            return platform.getOs() == Platform.Os.Android
        }

    fun updateContentDescription(description: String) {
    }

    companion object {
        @JvmStatic
        protected val log: Logger = LoggerFactory.getLogger(BaseJmeState::class.java)
        protected val states: MutableMap<String, BaseJmeState> = LinkedHashMap<String, BaseJmeState>()
    }
}
