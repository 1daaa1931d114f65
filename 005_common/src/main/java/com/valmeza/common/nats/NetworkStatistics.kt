package com.valmeza.common.nats

import com.valmeza.common.counter.LocalCounter

/**
 * Each sent or received call adds the byte size and one package to both the current. and total.
 * counters, such as "current.dataSentBytes" and "total.sendPackages".
 */
class NetworkStatistics {
    companion object {
        var startTime = "startTime"
        var dataSentBytes = "dataSentBytes"
        var dataReceivedBytes = "dataReceivedBytes"
        var sendPackages = "sendPackages"
        var receivedPackages = "receivedPackages"
        var current = "current."
        var total = "total."
    }

    fun sent(size: Long) {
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
