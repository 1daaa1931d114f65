/*
 * Creates plain named threads; startThread builds each one through pausedThread and then starts
 * it, so overriding pausedThread also affects started threads.
 */
package com.valmeza.common.threads

class CompatibleThreadGenerator : ThreadGenerator {

    override fun pausedThread(name: String, run: Runnable): Thread {
        return Thread(run, name)
    }

    override fun startThread(name: String, run: Runnable): Thread {
        return pausedThread(name, run).also { it.start() }
    }
}
