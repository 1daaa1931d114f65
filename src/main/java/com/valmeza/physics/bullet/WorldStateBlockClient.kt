/*
 * Runs the client's simulation loop: the local clock is reset to 0, then each pass may initialize
 * the stable state from the newest world message, advances the stable state to a point that lags
 * the current time, and rebuilds the other buffer from whichever state changed. The stable state
 * and the world message are only used when stableRequired is set; otherwise each pass continues
 * from the last ready state. Each pass is padded with sleep so it lasts at least stateUpdateMs.
 */
package com.valmeza.physics.bullet

import com.valmeza.common.time.LocalTime
import com.valmeza.messages.MsgWorld
import com.valmeza.messages.MsgWorldState
import org.slf4j.LoggerFactory

open class WorldStateBlockClient(wsSettings: WorldStateSettings): WorldStateBlock(wsSettings) {
    private val log = LoggerFactory.getLogger(WorldStateBlockClient::class.java)
    /**
     * True until the first world message has been applied; never true when no stable state is
     * required.
     */
    private var needWorld = wsSettings.stableRequired

    override fun startProcessing() {
        var now = LocalTime.currentFloatTime()
        log.info("REAL WORLD START: {}", now)

        log.info("states are created, reset time")
        LocalTime.initTime(0.0f)

        while (enabled) {
            val startInNano = System.nanoTime()

            val worldUpdate = updateStableWorld()

            now = LocalTime.currentFloatTime()
            val stableUpdated = updateStableTillNow(now)

            val baseState = getStateToCalculateFrom(stableUpdated || worldUpdate)

            processState(baseState, now)

            val processedNanoTime = System.nanoTime() - startInNano
            sleepIfTooFast(processedNanoTime)
        }
    }

    /**
     * Keeps the stable state behind by toleranceCoef * tolerancePeriod; e.g. now 2.0 with 1.2 *
     * 0.1 advances it to 1.88, and only when it is more than 0.12 behind and is not the ready
     * state.
     */
    private fun updateStableTillNow(now: Float): Boolean {
        if (!wsSettings.stableRequired) {
            return false
        }
        log.trace("update stable")
        val deltaTime = now - wsStable.worldTime
        val backInTime = toleranceCoef * tolerancePeriod
        if (deltaTime > backInTime && wsStable != wsReady) {
            watch("update stable", 10) {
                update(wsStable, now - backInTime)
            }
            return true
        } else {
            log.info("Something is wrong")
            log.info("deltaTime: " + deltaTime + ", backInTime: " + backInTime + "(" + (toleranceCoef * tolerancePeriod) + "), wsStable == wsReady: {}", wsStable == wsReady)
        }
        return false
    }

    /**
     * Sets the local clock to the message time plus timeBeforeNow, initializes the stable state at
     * the message time, takes its tolerance period and drops events at or before that time.
     */
    private fun createWorld(): Boolean {
        if (!needWorld)
            return false
        val newWorld = getMsgWorld() ?: return false
        val world = newWorld.world
        val newWorldTime = newWorld.time + world.timeBeforeNow
        LocalTime.initTime(newWorldTime)
        wsStable.initFrom(world, newWorld.time) 
        tolerancePeriod = world.tolerancePeriod
        deleteEventsBefore(newWorld.time)
        needWorld = false
        return true
    }

    private fun updateStableWorld(): Boolean {
        if (!wsSettings.stableRequired)
            return false
        return createWorld()
    }

    private fun getMsgWorld(): MsgWorld? {
        // The last match in the sorted snapshot, i.e. the latest world message.
        return getAllEvents().lastOrNull { it is MsgWorld } as MsgWorld?
    }

    private fun getMsgWorldState(): MsgWorldState? {
        return getAllEvents().lastOrNull { it is MsgWorldState } as MsgWorldState?
    }

    override fun update(ws: WorldState, till: Float) {
        super.update(ws, till)
    }
}
