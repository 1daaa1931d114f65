/*
 * Plays recorded events back against the wall clock. At construction the events are sorted by
 * timestamp into a queue, and each update() call polls every event whose timestamp has been
 * reached. Elapsed playback time is (now − playbackStartTime) × speedMultiplier, or uses
 * pausedTime instead of now while paused. Speed changes, pauses and seeks therefore work by moving
 * playbackStartTime, and the event timestamps are never touched. seek() rebuilds the queue and
 * returns the skipped events so the caller can apply them at once.
 */
package com.valmeza.tetris.replay

import java.util.ArrayDeque

/**
 * Plays back a recorded replay by processing events in timestamp order.
 * Supports variable playback speed.
 */
class ReplayPlayer(private val replayData: ReplayData) {

    private var playbackStartTime: Long = 0
    private var speedMultiplier: Float = 1.0f
    /**
     * Polled in timestamp order; events with equal timestamps keep their recorded order (a hard drop
     * records its moves, landing and cleared lines within one millisecond).
     */
    private val eventQueue = ArrayDeque<ReplayEvent>()
    /**
     * Holds every event already delivered, whether by update() or by seek().
     */
    private val processedEvents = mutableListOf<ReplayEvent>()
    private var isPaused: Boolean = false
    private var pausedTime: Long = 0

    init {
        eventQueue.addAll(replayData.events.sortedBy { it.timestampMs })
    }

    fun start() {
        playbackStartTime = System.currentTimeMillis()
        processedEvents.clear()
        isPaused = false
    }

    fun update(): List<ReplayEvent> {
        if (isPaused) return emptyList()

        val currentPlaybackTime = (System.currentTimeMillis() - playbackStartTime) * speedMultiplier
        val events = mutableListOf<ReplayEvent>()

        // The scaled time is truncated before comparing. An event at 1000 ms fires once 1000
        // playback ms have passed, which at 2× speed is 500 real ms.
        while (eventQueue.isNotEmpty() && eventQueue.peek().timestampMs <= currentPlaybackTime.toLong()) {
            val event = eventQueue.poll()!!
            events.add(event)
            processedEvents.add(event)
        }

        return events
    }

    fun setSpeed(multiplier: Float) {
        // While paused the position is frozen, so it is measured at pausedTime rather than now.
        val currentTime = if (isPaused) {
            pausedTime
        } else {
            System.currentTimeMillis()
        }
        val playbackTime = (currentTime - playbackStartTime) * speedMultiplier
        // This keeps the position continuous. For example, 4000 real ms at 1× is 4000 playback ms.
        // Switching to 2× moves the start so that now − start = 2000, and 2000 × 2 still gives
        // 4000.
        playbackStartTime = currentTime - (playbackTime / multiplier).toLong()
        speedMultiplier = multiplier
    }

    fun getSpeed(): Float = speedMultiplier

    fun togglePause(): Boolean {
        if (isPaused) {
            val pauseDuration = System.currentTimeMillis() - pausedTime
            // Shifting the start forward by the paused span makes playback resume where it stopped
            // instead of jumping ahead.
            playbackStartTime += pauseDuration
            isPaused = false
        } else {
            pausedTime = System.currentTimeMillis()
            isPaused = true
        }
        return isPaused
    }

    fun isPaused(): Boolean = isPaused

    fun seek(targetMs: Long): List<ReplayEvent> {
        val clampedTarget = targetMs.coerceIn(0, replayData.totalDurationMs)

        // Rebuild the event queue from scratch
        eventQueue.clear()

        // Collect all events before target time
        val eventsBeforeTarget = mutableListOf<ReplayEvent>()
        for (event in replayData.events.sortedBy { it.timestampMs }) {
            // Events exactly at the target count as already played, which matches the <= test in
            // update().
            if (event.timestampMs <= clampedTarget) {
                eventsBeforeTarget.add(event)
            } else {
                eventQueue.add(event)
            }
        }

        // Update processed events to match new position
        processedEvents.clear()
        processedEvents.addAll(eventsBeforeTarget)

        // Update playback start time to match target
        val currentTime = System.currentTimeMillis()
        // The start is chosen so that (now − start) × speed equals the target. For example, a
        // target of 6000 at 2× puts the start 3000 ms back.
        playbackStartTime = currentTime - (clampedTarget / speedMultiplier).toLong()

        if (isPaused) {
            // While paused, the position is read from pausedTime. Re-anchoring it to now keeps the
            // paused position at the target.
            pausedTime = currentTime
        }

        return eventsBeforeTarget
    }

    /**
     * This only checks that the queue is drained and does not look at the clock.
     */
    fun isFinished(): Boolean = eventQueue.isEmpty()

    fun getProgress(): Float {
        // A zero-length replay counts as complete, which also keeps the division below from using
        // a zero divisor.
        if (replayData.totalDurationMs == 0L) return 1f

        val currentTime = if (isPaused) {
            pausedTime
        } else {
            System.currentTimeMillis()
        }

        val playbackTime = (currentTime - playbackStartTime) * speedMultiplier
        return (playbackTime / replayData.totalDurationMs).toFloat().coerceIn(0f, 1f)
    }

    fun getCurrentTime(): Long {
        val currentTime = if (isPaused) {
            pausedTime
        } else {
            System.currentTimeMillis()
        }
        return ((currentTime - playbackStartTime) * speedMultiplier).toLong()
    }
}
