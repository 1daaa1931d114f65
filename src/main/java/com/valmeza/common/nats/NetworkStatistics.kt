/*
 * Records traffic in LocalCounter under keys joined from a "current." or "total." prefix and a
 * metric name. Each call updates both prefixes.
 */
package com.valmeza.common.nats

import com.valmeza.common.counter.LocalCounter

class NetworkStatistics {
    companion object {
        /**
         * These are vars, so reassigning one changes the keys that every later call uses.
         */
        var startTime = "startTime";
        var dataSentBytes = "dataSentBytes";
        var dataReceivedBytes = "dataReceivedBytes";

        var sendPackages = "sendPackages";
        var receivedPackages = "receivedPackages";

        var current = "current.";
        var total = "total."
    }

    fun sent(size: Long) {
        // For example, sent(120) adds 120 to "current.dataSentBytes" and "total.dataSentBytes",
        // then increments both sendPackages counters.
        LocalCounter.inc(current + dataSentBytes, size)
        LocalCounter.inc(total + dataSentBytes, size)
        LocalCounter.inc(current + sendPackages)
        LocalCounter.inc(total + sendPackages)
    }

    fun received(size: Long) {
        LocalCounter.inc(current + dataReceivedBytes, size)
        LocalCounter.inc(total + dataReceivedBytes, size)
        LocalCounter.inc(current + receivedPackages)
        LocalCounter.inc(total + receivedPackages)
    }
}
