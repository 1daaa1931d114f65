/*
 * Holds traffic rates for an interval, with byte rates as whole numbers and package rates as
 * fractions.
 */
package com.valmeza.common.nats

data class StatReport(
    val timeInterval: Long,
    val sentBytesPerSecond: Long,
    val receivedBytesPerSecond: Long,

    val sendPackagePerSecond: Float,
    val receivedPackagePerSecond: Float
)
