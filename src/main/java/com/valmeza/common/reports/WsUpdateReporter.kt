/*
 * Reports world and ws update rates per second from LocalCounter once a 60-second window has
 * passed. It then clears both counts and restarts the window at the current time.
 */
package com.valmeza.common.reports

import com.valmeza.common.counter.LocalCounter

class WsUpdateReporter {
    companion object {
        /**
         * These keys are mutable, so changing one after counting starts makes later reads use a
         * different counter.
         */
        var updateStartTime = "update.startTime"
        var updateWorld = "world.update"
        var updateWs = "ws.update"
    }
    private val blockSize:Int = 60000

    fun getReportOrNull():Map<String,String>? {
        val now = System.currentTimeMillis()
        val timeDelta = now - LocalCounter.get(updateStartTime)
        if (timeDelta < blockSize) return null

        val report = makeReportCurrent(now)
        resetCurrent()
        return report
    }

    private fun makeReportCurrent(now:Long):Map<String,String> {
        val timeDelta = (now - LocalCounter.get(updateStartTime)) / 1000f
        val worldUpdatePerSecond = LocalCounter.get(updateWorld) / timeDelta
        val wsUpdatePerSecond = LocalCounter.get(updateWs) /timeDelta

        // Example: 300 world updates over 60.0 seconds give "5.0", formatted by Float.toString.
        return mapOf("worldUpdatePerSecond" to worldUpdatePerSecond.toString(),"wsUpdatePerSecond" to wsUpdatePerSecond.toString())
    }

    private fun resetCurrent():Unit {
        LocalCounter.clear(updateWs)
        LocalCounter.clear(updateWorld)
        LocalCounter.set(updateStartTime,System.currentTimeMillis())
    }
}
