/*
 * Turns the current window of network counters in LocalCounter into a per-second StatReport once
 * at least 60 seconds have passed since the window's start time. It then clears the counts and
 * restarts the window. makeReportCurrent must run before resetCurrent, because the reset zeroes
 * the counts the report divides.
 */
package com.valmeza.common.reports

import com.valmeza.common.counter.LocalCounter
import com.valmeza.common.nats.NetworkStatistics
import com.valmeza.common.nats.StatReport

class NetworkReporter {
    /**
     * Minimum window length, in milliseconds.
     */
    private val blockSize:Int = 60000

    fun getReportOrNull():StatReport? {
        val now = System.currentTimeMillis()
        val timeDelta = now - LocalCounter.get(NetworkStatistics.current+NetworkStatistics.startTime)
        // Before the window fills, nothing is read or cleared, so counts keep accumulating.
        if (timeDelta < blockSize) return null

        val report = makeReportCurrent(now)
        resetCurrent()
        return report
    }

    private fun makeReportCurrent(now:Long):StatReport {
        // Example: 90000 ms elapsed and 180000 bytes sent give a timeDelta of 90.0 and a dataSend
        // of 2000 per second.
        val timeDelta = (now - LocalCounter.get(NetworkStatistics.current+NetworkStatistics.startTime)) / 1000f
        val dataSend = LocalCounter.get(NetworkStatistics.current+NetworkStatistics.dataSentBytes) / timeDelta
        val dataReceive = LocalCounter.get(NetworkStatistics.current+NetworkStatistics.dataReceivedBytes) /timeDelta
        val packagesSend = LocalCounter.get(NetworkStatistics.current+NetworkStatistics.sendPackages) / timeDelta
        val packagesReceived = LocalCounter.get(NetworkStatistics.current+NetworkStatistics.receivedPackages) / timeDelta


        // toLong truncates the window seconds and the byte rates, while the package rates stay as
        // Float.
        return StatReport(timeDelta.toLong(),dataSend.toLong(),dataReceive.toLong(),packagesSend,packagesReceived)
    }

    private fun resetCurrent():Unit {
        LocalCounter.clear(NetworkStatistics.current+NetworkStatistics.dataSentBytes)
        LocalCounter.clear(NetworkStatistics.current+NetworkStatistics.sendPackages)
        LocalCounter.clear(NetworkStatistics.current+NetworkStatistics.dataReceivedBytes)
        LocalCounter.clear(NetworkStatistics.current+NetworkStatistics.receivedPackages)
        LocalCounter.set(NetworkStatistics.current+NetworkStatistics.startTime,System.currentTimeMillis())
    }
}
