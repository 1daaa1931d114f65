/*
 * Turns System.nanoTime readings into a float clock counted in seconds: initTime pins
 * startFloatTime to the current nano reading, and later currentFloatTime calls add the seconds
 * elapsed since that pin.
 */
package com.valmeza.common.time

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TimeUtils {

    companion object {
        val log: Logger = LoggerFactory.getLogger(TimeUtils::class.java)
        var startFloatTime: Float = 0f
        private var startNanoTime: Long = System.nanoTime()

        fun initTime(time: Float) {
            startFloatTime = time
            startNanoTime = System.nanoTime()
            log.debug("startFloatTime: {}", startFloatTime)
        }

        fun currentFloatTime(): Float {
            return currentFloatTime(System.nanoTime())
        }

        fun currentFloatTime(nano: Long): Float {
            return nano2float(nano - startNanoTime)
        }

        private fun float2nano(time: Float): Long {
            return (time * 1_000_000_000).toLong()
        }

        private fun nano2float(time: Long): Float {
            // Example: after initTime(10f), a reading taken 1_500_000_000 ns later gives 1.5 + 10
            // = 11.5.
            return (time.toFloat() / 1_000_000_000f) + startFloatTime
        }
    }
}
