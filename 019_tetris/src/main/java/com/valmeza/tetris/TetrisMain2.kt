/*
 * Launches the same TetrisUI as the other entry point, but with its own store file, a window icon,
 * and an 800x600 window with vsync on and no frame rate set. The store is loaded before TetrisUI
 * is built, so saved data is already in it when it is passed in.
 */
package com.valmeza.tetris

import com.valmeza.common.store.DefTetrisDesktopLocalStore
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import java.util.function.Consumer
import javax.imageio.ImageIO

fun main(args: Array<String>) {
    println("className: ${TetrisUI::class.java.canonicalName}")
    println("className2: ${TetrisUI::class.java.name}")

    val inBrowserOpenner = object : Consumer<String> {
        override fun accept(url: String) {
            val platform = JmeSystem.getPlatform()
            val rt = Runtime.getRuntime()
            when (platform.os) {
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

    val localStore = DefTetrisDesktopLocalStore(fileName = "settings_2.json")
    localStore.load()

    val tetrisUI = TetrisUI(
        inBrowserOpenner,
        contentDescription,
        localStore,
        VersionInfo.appVersion
    )

    val iconPath = "/images/icon.png"
    // getResource yields null when the icon is missing from the classpath, and ImageIO.read then
    // throws, so main stops before the window opens.
    appSetting.setIcons(arrayOf(ImageIO.read(TetrisUI::class.java.getResource(iconPath))))

    appSetting.width = 800
    appSetting.height = 600
    appSetting.isVSync = true
    appSetting.samples = 4
    // Saved preferences under this key can override the values above; the title set next always
    // wins.
    appSetting.load("User UI")
    appSetting.title = "UserUI"

    tetrisUI.setSettings(appSetting)

    tetrisUI.start()
}
