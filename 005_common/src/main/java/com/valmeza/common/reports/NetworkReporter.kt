package com.valmeza.common.reports

import com.valmeza.common.counter.LocalCounter
import com.valmeza.common.nats.NetworkStatistics
import com.valmeza.common.nats.StatReport

class NetworkReporter {

    private val blockSize = 60_000

    fun getReportOrNull(): StatReport? {
        val now = System.currentTimeMillis()
        val timeDelta = now - LocalCounter.get(
            NetworkStatistics.current + NetworkStatistics.startTime
        )
        // blockSize is in milliseconds, so a report is produced at most once per 60-second window.
        if (timeDelta < blockSize) {
            return null
        }

        val report = makeReportCurrent(now)

        // The reset must come after the report is built, because the report reads the counters
        // that the reset clears.
        resetCurrent()
        return report
    }

    private fun makeReportCurrent(now: Long): StatReport {
        // Elapsed milliseconds become seconds. For example, 90,000 ms gives 90.0 s, and 4,500,000
        // bytes sent then gives 50,000 bytes per second.
        val timeDelta =
            (now - LocalCounter.get(
                NetworkStatistics.current + NetworkStatistics.startTime
            )) / 1000f

        val sentPerSecond =
            LocalCounter.get(NetworkStatistics.current + NetworkStatistics.dataSentBytes) / timeDelta
        val receivedPerSecond =
            LocalCounter.get(NetworkStatistics.current + NetworkStatistics.dataReceivedBytes) / timeDelta

        return StatReport(
            timeDelta.toLong(),
            sentPerSecond.toLong(),
            receivedPerSecond.toLong(),
            (LocalCounter.get(NetworkStatistics.current + NetworkStatistics.sendPackages) / timeDelta),
            (LocalCounter.get(NetworkStatistics.current + NetworkStatistics.receivedPackages) / timeDelta)
        )
    }

    private fun resetCurrent() {
        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.dataSentBytes)
        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.sendPackages)
        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.dataReceivedBytes)
        LocalCounter.clear(NetworkStatistics.current + NetworkStatistics.receivedPackages)

        // The clock is read again here rather than reusing now, so the next window starts when the
        // reset finishes.
        LocalCounter.set(
            NetworkStatistics.current + NetworkStatistics.startTime,
            System.currentTimeMillis()
        )
    }
}
