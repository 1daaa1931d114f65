package com.valmeza.messages.utils

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Ids of the messages this process sends: one source id for the process and a rising counter.
 */
object MsgIdGenerator {
    private val source = UUID.randomUUID()
    private val counter = AtomicLong()

    fun srcId(): UUID = source

    fun next(): Long = counter.incrementAndGet()
}
