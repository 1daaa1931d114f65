/*
 * Throttles repeated input with a per-action timestamp. cock stamps an action and runs it once,
 * process reruns it only after that action's timeout has passed since the last stamp, and disable
 * resets the stamp to 0 so process stops firing until the next cock.
 */
package com.valmeza.tetris.logic

class ActiveActions {

    companion object {
        const val DOWN_HARD = "Down_Hard"
        const val DOWN = "Down"
        const val RIGHT = "Right"
        const val LEFT = "Left"
        const val ROTATE = "Rotate"
        const val CLICK = "Click"

    }

    private val lastProcessed = mutableMapOf<String, Long>()
    private val processTimeout = mutableMapOf<String, Long>()

    val allowedActions = listOf(DOWN, LEFT, RIGHT, DOWN_HARD)

    private val ACTION_TO: Long = 100

    init {
        allowedActions.iterator().forEach {
            lastProcessed[it] = 0
            processTimeout[it] = ACTION_TO
        }
        // DOWN repeats twice as often as the others, every 50 ms instead of 100.
        processTimeout[DOWN] = ACTION_TO.div(2)
    }

    fun isAllowed(action: String): Boolean {
        return allowedActions.contains(action)
    }

    fun disable(action: String) {
        if (isAllowed(action)) {
            lastProcessed[action] = 0
        }
    }

    fun cock(action: String, process: Runnable) {
        cock(action)
        process.run()
    }

    private fun cock(action: String) {
        lastProcessed[action] = now()
    }

    private fun now(): Long {
        return System.currentTimeMillis()
    }

    fun isReady(action: String): Boolean {
        // A zero stamp means not armed. For example, an action stamped at 1000 with a 100 ms
        // timeout is ready from 1101 on.
        return lastProcessed[action] != 0L && (now() - lastProcessed[action]!!) > processTimeout[action]!!
    }

    fun process(action: String, process: Runnable) {
        if (isReady(action)) {
            process.run()
            cock(action)
        }
    }
}
