/*
 * Builds twelve level entries with cumulative end times and a per-level value cut by ten percent
 * each step, then maps an elapsed time to startingLevel plus the level containing it.
 */
package com.valmeza.tetris.ui

class LevelTimingBlock(
    val startingLevel: Int,
    val levelDuration: Long = 60000
) {
    val levels: MutableMap<Int, LevelTiming> = mutableMapOf()

    init {
        var curDelay = 1000L
        for (i in 0..<12) {
            levels[i] = LevelTiming(i, curDelay, (i + 1) * levelDuration)
            // Truncation drops fractions each step: 1000, 900, 810, 729, 656.
            curDelay = (curDelay * 0.9).toLong()
        }
    }

    fun getLevel(time: Long): Int {
        // At or past level 11's end, the result stays startingLevel + 11.
        if (time >= levels[11]!!.durTill) {
            return startingLevel + levels[11]!!.level
        }
        // Picks the nearest end time above time; with levelDuration 60000, time 90000 falls before
        // 120000 and gives startingLevel + 1.
        return startingLevel + levels.values.filter { time < it.durTill }.minByOrNull { it.durTill - time }!!.level
    }
}
