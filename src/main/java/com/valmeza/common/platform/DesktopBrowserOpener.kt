/*
 * Opens a URL with the OS default handler by spawning a per-OS command chosen from the jME
 * platform, without waiting for it.
 */
package com.valmeza.common.platform

import com.jme3.system.JmeSystem
import com.jme3.system.Platform

/**
 * Desktop implementation of BrowserOpener using Runtime.exec.
 */
class DesktopBrowserOpener : BrowserOpener {
    override fun open(url: String) {
        try {
            val platform = JmeSystem.getPlatform()
            val rt = Runtime.getRuntime()
            when (platform.os) {
                // The empty argument fills start's title slot so the URL is not taken as the
                // title.
                Platform.Os.Windows -> rt.exec(arrayOf("cmd", "/c", "start", "", url))
                Platform.Os.MacOS -> rt.exec(arrayOf("open", url))
                Platform.Os.Linux -> rt.exec(arrayOf("xdg-open", url))
                else -> println("Unsupported OS for opening browser: " + platform.os)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
