/*
 * Creates threads that run each task inside a wrapper, which logs any Throwable the task throws
 * instead of letting it escape the thread.
 */
package com.valmeza.games.lobby.service

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class AThreadFactory(val prefix: String) : ThreadFactory {
    val log: Logger = LoggerFactory.getLogger(AThreadFactory::class.java)

    val counter = AtomicInteger(0)

    override fun newThread(r: Runnable): Thread {
        val wrapper = Runnable {
            try {
                r.run()
            } catch (t: Throwable) {
                log.error("error", t)
            }
        }

        // The counter starts at zero, so with prefix "io" the threads are named "io = 1", then "io
        // = 2".
        return Thread(wrapper, "$prefix = ${counter.incrementAndGet()}")
    }
}
