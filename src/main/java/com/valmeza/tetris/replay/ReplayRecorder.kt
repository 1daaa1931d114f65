/*
 * Collects replay events in memory while a game runs and packages them into ReplayData. Each
 * record method stamps its event with the milliseconds since gameStartTime. It does nothing unless
 * recording is on, so calls made before startRecording() or resumeRecording(), or after
 * stopRecording(), are dropped. resumeRecording() and shiftStartTime() move gameStartTime so the
 * timeline continues across a resumed session and leaves out paused time. stopRecording() turns
 * recording off and returns a copy of the events, with the largest timestamp as the duration.
 */
package com.valmeza.tetris.replay

import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.saved.GameStatistics
import org.slf4j.LoggerFactory

/**
 * Records game events during gameplay for later replay playback.
 * Uses System.currentTimeMillis() for timing synchronization.
 */
class ReplayRecorder {
    private val log = LoggerFactory.getLogger(ReplayRecorder::class.java)

    /**
     * Kept in call order and never sorted here. ReplayPlayer and ReplayFigureProvider sort their
     * own copies by timestamp.
     */
    private val eventList = mutableListOf<ReplayEvent>()
    private var gameStartTime: Long = 0
    private var isRecording = false
    private var gameSettings: TetrisGameSettings? = null
    private var finalScore: Long = 0
    private var finalStatistics: GameStatistics? = null

    fun startRecording(settings: TetrisGameSettings) {
        gameStartTime = System.currentTimeMillis()
        isRecording = true
        // Clearing here discards any events left from an earlier session of this instance.
        eventList.clear()
        gameSettings = settings
        log.info("Started recording replay")
    }

    fun recordInput(action: String, pressed: Boolean) {
        if (!isRecording) return

        // For example, a press 2500 ms after startRecording() is stored with timestamp 2500.
        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(InputEvent(timestamp, action, pressed))
    }

    fun recordFigureSpawn(type: FigureType, shapeIdx: Int, x: Int, y: Int) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(FigureSpawnEvent(timestamp, type, shapeIdx, x, y))
    }

    fun recordCrack(x: Int, y: Int, crackType: CrackType) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(CrackEvent(timestamp, x, y, crackType))
    }

    fun recordFigureMove(newX: Int, newY: Int) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(FigureMoveEvent(timestamp, newX, newY))
    }

    fun recordFigureRotate(newShapeIdx: Int) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(FigureRotateEvent(timestamp, newShapeIdx))
    }

    fun recordFigureLand(x: Int, y: Int, figureType: FigureType, shapeIdx: Int) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(FigureLandEvent(timestamp, x, y, figureType, shapeIdx))
    }

    fun recordLinesCleared(lines: List<Int>) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(LinesClearedEvent(timestamp, lines))
    }

    fun recordScoreChange(pointsAdded: Long, newTotal: Long) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(ScoreChangeEvent(timestamp, pointsAdded, newTotal))
    }

    fun recordCheckpoint(score: Long, linesCleared: Int, level: Int) {
        if (!isRecording) return

        val timestamp = System.currentTimeMillis() - gameStartTime
        eventList.add(SyncCheckpoint(timestamp, score, linesCleared, level))
    }

    /**
     * Resume recording for a resumed game.
     * Loads existing events and continues appending from current game time.
     */
    fun resumeRecording(settings: TetrisGameSettings, existingEvents: List<ReplayEvent>, elapsedMs: Long) {
        eventList.clear()
        eventList.addAll(existingEvents)
        // Set gameStartTime to match the elapsed time so new events continue the timeline
        gameStartTime = System.currentTimeMillis() - elapsedMs
        isRecording = true
        gameSettings = settings
        log.info("Resumed recording replay with {} existing events, elapsed: {}ms", eventList.size, elapsedMs)
    }

    /**
     * Moves the timeline start forward, so time spent paused is left out of the replay.
     */
    fun shiftStartTime(ms: Long) {
        // This applies whether or not recording is on. Called with 5000 after a 5000 ms pause, it
        // stamps the next event as if the pause had not happened.
        gameStartTime += ms
    }

    /**
     * Get all recorded events.
     */
    fun getEvents(): List<ReplayEvent> {
        // toList() returns a new list, so later recording does not change what the caller holds.
        return eventList.toList()
    }

    /**
     * Stop recording and package the replay data.
     */
    fun stopRecording(score: Long, statistics: GameStatistics?): ReplayData {
        // Recording is switched off before packaging, so any record call from now on is ignored
        // until recording starts or resumes again.
        isRecording = false
        finalScore = score
        finalStatistics = statistics

        val totalDuration = if (eventList.isEmpty()) {
            0L
        } else {
            // The duration takes the largest timestamp, not the last element's, so list order does
            // not matter. An empty list gives 0, which ReplayPlayer.getProgress() treats as
            // complete.
            eventList.maxOf { it.timestampMs }
        }

        log.info("Stopped recording replay: {} events, duration: {}ms, score: {}", eventList.size, totalDuration, score)

        // Log event type breakdown
        val eventCounts = eventList.groupBy { it::class.simpleName }.mapValues { it.value.size }
        // Counts are keyed by each event's simple class name.
        log.info("Event breakdown: {}", eventCounts)

        // The events are copied into a new list, so a later startRecording() clears only this
        // recorder's list, not the returned data.
        return ReplayData(
            events = eventList.toList(),
            totalDurationMs = totalDuration,
            gameSettings = gameSettings,
            finalScore = finalScore,
            finalStatistics = finalStatistics
        )
    }

    fun isRecording(): Boolean = isRecording
}
