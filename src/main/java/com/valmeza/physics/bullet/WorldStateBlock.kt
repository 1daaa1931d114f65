/*
 * Keeps a simulated world in several WorldState copies and advances them through time-stamped
 * events. ws1 and ws2 form a double buffer: one is the ready state handed to readers, the other is
 * rebuilt by copying a base state, running update up to a target time, and then swapping. The
 * event queue and the ready-state reference have separate locks, so events can be added from other
 * threads. A subclass drives the cycle from startProcessing by picking a base state, calling
 * processState and pacing itself with sleepIfTooFast.
 */
package com.valmeza.physics.bullet

import com.valmeza.common.time.LocalTime
import com.valmeza.messages.data.world.DataWorld
import com.valmeza.messages.event.DataEvent
import com.valmeza.physics.bullet.events.WsEventProcessor
import java.util.function.Consumer
import kotlin.math.max
import org.slf4j.LoggerFactory

abstract class WorldStateBlock(protected val wsSettings: WorldStateSettings) {
    private val log = LoggerFactory.getLogger(WorldStateBlock::class.java)
    var diff = 0.0f
    private val ws1 = WorldState("ws1", 0.0f, wsSettings)
    private val ws2 = WorldState("ws2", 0.0f, wsSettings)
    // without a required stable state, ws1 serves as the stable one
    protected val wsStable = if (wsSettings.stableRequired) WorldState("wsStable", ws1.worldTime, wsSettings) else ws1
    /**
     * Length of the stable state's lag window; multiplied by toleranceCoef, the defaults give 1.2
     * * 0.1 = 0.12.
     */
    var tolerancePeriod = 0.1f
    protected val toleranceCoef: Float = 1.2f
    /**
     * Starts as wsStable, so the first getStateToProcess call returns ws1 when a separate stable
     * state exists and ws2 otherwise.
     */
    protected var wsReady: WorldState = wsStable

    /**
     * Guards every read and write of wsReady.
     */
    private val stateLock = Object()

    /**
     * Shared between threads; always accessed under synchronized(events).
     */
    private val events = mutableListOf<DataEvent>()

    var enabled = true

    abstract fun startProcessing()

    private var processor: WsEventProcessor

    /**
     * ws1 is copied from wsStable before ws2 is copied from ws1, so all states start identical;
     * the processor gets `this` only after the states are set up.
     */
    init {
        log.info("plugins: {}", wsSettings.plugins.map { it.name() })
        if (wsSettings.stableRequired) {
            ws1.copyFrom(wsStable)
        }
        ws2.copyFrom(ws1)
        processor = WsEventProcessor(this)
    }

    @Deprecated("only for test is used")
    fun initWorld(ws: DataWorld, wsTime: Float) {
        ws1.copyFrom(ws, wsTime)
        ws2.copyFrom(ws1)
        LocalTime.initTime(wsTime)
    }

    fun addEvent(event: DataEvent) {
        synchronized(events) {
            events.add(event)
        }
    }

    private fun deleteEvents(toDelete: Collection<DataEvent>, reason: String) {
        if (toDelete.isNotEmpty()) {
            log.trace("delete events({}): {}", reason, toDelete.size)
        }
        synchronized(events) {
            // Removes every element equal to one in the set, so duplicate events go too.
            events.removeAll(toDelete.toSet())
        }
    }

    protected fun deleteEventsBefore(time: Float) {
        val events = getAllEvents()
        // Inclusive bound: an event exactly at `time` is also deleted.
        val toDelete = events.filter { it.time <= time }
        deleteEvents(toDelete, "too old")
    }

    /**
     * Returns a sorted snapshot; sorting happens outside the lock, so later changes to the queue
     * do not affect the copy.
     */
    protected fun getAllEvents(): List<DataEvent> {
        val localEvents = mutableListOf<DataEvent>()
        synchronized(events) {
            localEvents.addAll(events)
        }
        localEvents.sort()
        return localEvents
    }

    /**
     * Returns true for past and in-range events and false only for events after `till`, so every
     * event up to `till` is processed.
     */
    private fun filterEvent(event: DataEvent, from: Float, till: Float): Boolean {
        val time2event = event.time - from
        return when {
            event.time < from -> {
                log.debug("event({}) from past {} - {}({})", event.eventId.id, time2event, event.javaClass.simpleName, event.time)
                true
            } // delete old events from stable state (in 'update')
            event.time > till -> {
                log.debug("event({}) from future {} - {}({})", event.eventId.id, time2event, event.javaClass.simpleName, event.time)
                false
            } // leave future events
            else -> {
                log.trace("normal event, time to event: {}", time2event)
                true
            }
        }
    }

    private fun getEventsByTime(from: Float, till: Float): List<DataEvent> {
        val localEvents = getAllEvents()

        return localEvents.filter { filterEvent(it, from, till) }
    }

    /**
     * Measures wall-clock milliseconds and only logs an overrun; exceptions from the runnable
     * propagate to the caller.
     */
    protected fun watch(name: String, allowed: Long, runnable: Runnable) {
        val startTime = System.currentTimeMillis()
        runnable.run()
        val endTime = System.currentTimeMillis()
        val processTime = endTime - startTime
        if (processTime > allowed) {
            log.debug("TOO LONG PROCESS FOR $name take $processTime")
        }
    }

    /**
     * When the stable state changed, the next state is rebuilt from it; otherwise it continues
     * from the last ready state.
     */
    protected fun getStateToCalculateFrom(stableUpdated: Boolean): WorldState {
        return if (!stableUpdated)
            wsReady
        else
            wsStable
    }

    /**
     * Splits the remaining time because Thread.sleep takes nanos only below one million; e.g.
     * stateUpdateMs 16 and 3_500_000 ns processed leave 12_500_000 ns, which is slept as 12 ms and
     * 500_000 ns.
     */
    protected fun sleepIfTooFast(processedNanoTime: Long) {
        val allowedStateUpdateTimeNano = this.wsSettings.stateUpdateMs * 1_000_000
        var nano2sleep = (allowedStateUpdateTimeNano - processedNanoTime)
        if (nano2sleep > 0) {
            var ms2sleep = 0
            if (nano2sleep >= 1_000_000) {
                ms2sleep = (nano2sleep / 1_000_000).toInt()
                nano2sleep %= 1_000_000
            }
            try {
                Thread.sleep(ms2sleep.toLong(), nano2sleep.toInt())
                log.debug("sleep: {} . {}, stateUpdateMs: {}, processedNanoTime: {}", ms2sleep, nano2sleep, wsSettings.stateUpdateMs, processedNanoTime)
            } catch (th: Throwable) {
                log.info("waking up")
            }
        } else {
            log.debug("no sleep")
        }
    }

    /**
     * Without a required stable state every state counts as stable, so each update starts from 0
     * and removes the events it processed.
     */
    private fun isStable(ws: WorldState) = if (!wsSettings.stableRequired) true else {
        ws == wsStable
    }

    protected open fun update(ws: WorldState, till: Float) {
        log.debug("=== update ws: {} ===", ws.name) 
        ws.contacts.clear()
        val isStable = isStable(ws)
        log.trace("update: {}", ws.name)
        // Example for a non-stable state at time 5.0 with events at 4.8 and 5.2 and till 5.5:
        // deltas are max(5.0, 4.8) - 5.0 = 0, then 0.2, and the final step is 0.3.
        val from = if (isStable) 0.0f else ws.worldTime
        val localEvents = getEventsByTime(from, till)
        if (localEvents.isNotEmpty()) {
            log.trace("{}: found {} events - stable: {}, stable required: {}", ws.name, localEvents.size, isStable, wsSettings.stableRequired)
        }
        var calcTime = ws.worldTime
        localEvents.forEach { event ->
            val delta = max(from, event.time) - calcTime
            wsUpdate(ws, delta)
            // calcTime follows the state's own time after each step, so the next delta is measured
            // from where the state actually is.
            calcTime = ws.worldTime
            processor.process(ws, event, till)
        }
        if (isStable) {
            // remove while stable only
            deleteEvents(localEvents, "coz processed for stable")
            ws.deleteProcessedEvents(localEvents.map { it.eventId }.toSet())
        }
        val delta = till - calcTime
        wsUpdate(ws, delta)
        log.debug("------ updated ws: {} ------", ws.name) 
    }

    private fun wsUpdate(ws: WorldState, delta: Float) {
        ws.update(delta)
    }

    protected fun switchStates() {
        synchronized(stateLock) {
            if (wsReady != ws1) {
                log.debug("switch to state1")
                wsReady = ws1
            } else {
                log.debug("switch to state2")
                wsReady = ws2
            }
        }
    }

    /**
     * The consumer runs while holding stateLock, so switchStates waits until it returns.
     */
    fun readyState(consumer: Consumer<WorldState>) {
        synchronized(stateLock) {
            when (wsReady) {
                wsStable -> log.debug("ready: stable")
                ws1 -> log.debug("ready: state1")
                ws2 -> log.debug("ready: state2")
            }
            consumer.accept(wsReady)
        }
    }

    /**
     * Always returns whichever of ws1 and ws2 is not ready, so the state being rebuilt is never
     * the one readers get.
     */
    private fun getStateToProcess(): WorldState {
        return synchronized(stateLock) {
            if (wsReady != ws1)
                ws1
            else
                ws2
        }
    }

    protected fun processingState(consumer: Consumer<WorldState>) {
        try {
            val state2process = getStateToProcess()
            consumer.accept(state2process)
        } catch (e: Throwable) {
            log.error("process failed", e)
        }
    }

    /**
     * The order matters: copy the base, advance to `now`, and only then switch, so readers never
     * see a half-updated state.
     */
    protected fun processState(baseState: WorldState, now: Float) {
        processingState { it ->
            it.copyFrom(baseState)
            watch("process update", 15) {
                update(it, now)
            }
            switchStates()
        }
    }
}
