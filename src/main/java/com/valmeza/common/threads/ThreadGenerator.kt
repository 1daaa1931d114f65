/*
 * Contract for making named threads, returned either unstarted for the caller to start or already
 * started.
 */
package com.valmeza.common.threads

interface ThreadGenerator {

    fun pausedThread(name: String, run: Runnable): Thread

    fun startThread(name: String, run: Runnable): Thread
}
