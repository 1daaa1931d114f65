/*
 * Applies incoming data events to a WorldState, dispatching on message type to add, update,
 * delete, delta, action or full world operations, and skips any eventId the state already lists as
 * processed. World-state messages also feed a rolling window of clock offsets between local time
 * and the sender's time. When the window average drifts more than 0.020, the local clock is moved
 * halfway back, the window is shifted to match, and the average is published on the shared
 * WorldStateBlock. Every event that passes the duplicate check is marked processed, even if its
 * handling threw.
 */
package com.valmeza.physics.bullet.events

import com.valmeza.common.time.LocalTime
import com.valmeza.messages.MsgObjectAction
import com.valmeza.messages.MsgObjectAdd
import com.valmeza.messages.MsgObjectDelete
import com.valmeza.messages.MsgObjectDelta
import com.valmeza.messages.MsgObjectUpdate
import com.valmeza.messages.MsgWorld
import com.valmeza.messages.MsgWorldState
import com.valmeza.messages.event.DataEvent
import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.WorldStateBlock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WsEventProcessor(private val worldBlock: WorldStateBlock) {

    val log: Logger = LoggerFactory.getLogger(WsEventProcessor::class.java)

    /**
     * Recent offsets (local time minus the sender's now), oldest first, kept across every
     * WorldState passed to process.
     */
    val diffsList = mutableListOf<Float>()

    val DIFFS_LIST_SIZE = 40

    /**
     * Appends and then drops the oldest entry, so after the 41st add the list holds the latest 40.
     */
    fun addDiff(diff: Float) {
        diffsList += diff
        if (diffsList.size > DIFFS_LIST_SIZE) diffsList.removeAt(0)
    }

    /**
     * Plain mean; process calls it only after addDiff, so there the list is never empty.
     */
    fun avDiffs() = diffsList.sum() / diffsList.size

    /**
     * Shifts every stored offset by the same amount, so the mean moves by exactly correction, in
     * step with the clock reset.
     */
    fun correctDiffs(correction: Float) {
        for(i in 0 until diffsList.size) {
            diffsList[i] += correction
        }
    }

    fun process(ws: WorldState, event: DataEvent, now: Float) {
        if (ws.isProcessed(event.eventId)) {
            log.info("event ${event.eventId}: already processed for ${ws.name}")
            return
        }
        try {
            log.debug("{}: process event: {}", ws.name, event.eventId)
            log.trace("TIME event: {}, ws: {}, now: {}", event.time, ws.worldTime, now)
            when(event) {
                is MsgObjectAdd -> ws.addObject(event.obj, "by event ${event.eventId}")
                is MsgObjectUpdate -> {
                    ws.applyDataObject(event.obj)
                    // The id is recorded in wasInContact after the update has been applied.
                    ws.wasInContact.add(event.obj.id)
                }
                is MsgObjectDelete -> ws.removeObject(event.objId)
                is MsgWorld -> {
                    log.trace("apply world")
                    ws.copyFrom(event.world, event.time)
                }
                is MsgWorldState -> {
                    log.trace("MsgWorldState")
                    ws.applyWorldState(event.world.states)
                    // The sender's current time is the event time plus timeBeforeNow.
                    val nowTime = event.time + event.world.timeBeforeNow
                    val currentWorldTime = LocalTime.currentFloatTime()
                    val diff = LocalTime.currentFloatTime() - nowTime
                    addDiff(diff)
                    val avDiff = avDiffs()
                    val absDiff = Math.abs(avDiff)
                    log.debug("absDiff: $absDiff")
                    // Example: avDiff 0.05 gives correction -0.025; the clock is set to
                    // currentWorldTime - 0.025 and each stored diff drops by 0.025, so the average
                    // becomes 0.025.
                    if (absDiff > 0.020f) {
                        log.debug("diff: ${diff} | avDiff: ${avDiff}")
                        val correction = -avDiff / 2
                        LocalTime.initTime(currentWorldTime + correction)
                        correctDiffs(correction)
                        log.debug("diff after correction: {}",avDiffs())
                    }
                    // Published after any correction, so it reflects the adjusted window.
                    worldBlock.diff = avDiffs()
                }
                is MsgObjectDelta -> ws.applyDelta(event.objId, event.delta)
                is MsgObjectAction -> {
                    log.debug("apply action {}", event.action)
                    ws.applyAction(event.objId, event.action, event.enable)
                }
                else -> log.error("\nnot parsed event: $event\n")
            }
        } catch(e: Exception) {
            // The exception is swallowed so the step below still runs, and later calls with this
            // eventId return early.
            log.error("error at event({}) processing", event.eventId, e)
        }
        ws.addProcessedEvents(event.eventId)
    }
}
