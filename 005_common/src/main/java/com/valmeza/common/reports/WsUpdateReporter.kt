package com.valmeza.common.reports

import com.valmeza.common.counter.LocalCounter

class WsUpdateReporter {

    companion object {
        var updateStartTime = "update.startTime"
        var updateWorld = "world.update"
        var updateWs = "ws.update"
    }

    private val blockSize = 60_000

    fun getReportOrNull(): Map<String, String>? {
        val now = System.currentTimeMillis()
        val timeDelta = now - LocalCounter.get(updateStartTime)
        // blockSize is in milliseconds, so rates are reported at most once per 60 seconds.
        if (timeDelta < blockSize) {
            return null
        }

        val report = makeReportCurrent(now)

        // The reset must run after the report is built, since the report reads these counters.
        resetCurrent()
        return report
    }

    private fun makeReportCurrent(now: Long): Map<String, String> {
        // Milliseconds become seconds. For example, 120,000 ms with 600 world updates gives 5.0
        // per second.
        val timeDelta = (now - LocalCounter.get(updateStartTime)) / 1000f

        val worldUpdatePerSecond = LocalCounter.get(updateWorld) / timeDelta
        val wsUpdatePerSecond = LocalCounter.get(updateWs) / timeDelta

        return mapOf(
            "worldUpdatePerSecond" to worldUpdatePerSecond.toString(),
            "wsUpdatePerSecond" to wsUpdatePerSecond.toString()
        )
    }

    private fun resetCurrent() {
        LocalCounter.clear(updateWs)
        LocalCounter.clear(updateWorld)

        LocalCounter.set(
            updateStartTime,
            System.currentTimeMillis()
        )
    }
}
