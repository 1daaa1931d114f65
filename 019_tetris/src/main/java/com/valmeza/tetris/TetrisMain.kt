/*
 * Launches the desktop Tetris window: a URL opener and a description logger are built, the local
 * store is loaded, and these plus the build version go into TetrisUI. Settings are applied before
 * start so the first window uses them.
 */
package com.valmeza.tetris

import com.valmeza.common.store.DefTetrisDesktopLocalStore
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import java.util.function.Consumer

fun main(args: Array<String>) {
    println("className: ${TetrisUI::class.java.canonicalName}")
    println("className2: ${TetrisUI::class.java.name}")

    val inBrowserOpenner = object : Consumer<String> {
        override fun accept(url: String) {
            val platform = JmeSystem.getPlatform()
            val rt = Runtime.getRuntime()
            when (platform.os) {
                // start is a cmd builtin, so it runs via cmd /c; any other OS only gets a printed
                // message.
                Platform.Os.Windows -> rt.exec(arrayOf("cmd", "/c", "start", "", url))
                Platform.Os.MacOS -> rt.exec(arrayOf("open", url))
                Platform.Os.Linux -> rt.exec(arrayOf("xdg-open", url))
                else -> println("error to open url, not supported platform's OS: ${platform.os}")
            }
        }
    }

    val contentDescription = Consumer<String> { description ->
        println("description: $description")
    }


    val appSetting = AppSettings(true)
    val localStore = DefTetrisDesktopLocalStore()
    localStore.load()
    val tetrisUI = TetrisUI(
        inBrowserOpenner,
        contentDescription,
        localStore,
        VersionInfo.appVersion
    )

    appSetting.width = 1024
    appSetting.height = 768
    appSetting.isVSync = false
    appSetting.frameRate = 200
    appSetting.samples = 4
    // Values saved under this preferences key can override the ones set above; the title, set
    // after, always stays.
    appSetting.load("User UI")
    appSetting.title = "UserUI"
    tetrisUI.setSettings(appSetting)

    tetrisUI.start()
}
