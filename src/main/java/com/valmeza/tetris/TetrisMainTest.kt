/*
 * Launches the game: it prints two forms of the UI class name, builds a URL opener and a
 * description printer, and hands both to TetrisUI. It then applies window settings before calling
 * start.
 */
package com.valmeza.tetris

import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import java.util.function.Consumer

fun main(args: Array<String>) {
    val className = TetrisUI::class.java.canonicalName
    println("className: $className")

    val className2 = TetrisUI::class.java.name
    println("className2: $className2")

    val inBrowserOpener = object : Consumer<String> {
        override fun accept(url: String) {
            val platform = JmeSystem.getPlatform()
            val rt = Runtime.getRuntime()
            when(platform.os) {
                // The empty string fills the window-title argument of start, so the URL is not
                // taken as the title.
                Platform.Os.Windows -> rt.exec(arrayOf("cmd", "/c", "start", "", url))
                Platform.Os.MacOS -> rt.exec("open $url")
                Platform.Os.Linux -> rt.exec(arrayOf("xdg-open", url))
                else -> println("error to open url, not supported platform's OS: ${platform.os}")
            }
        }
    }

    val contentDescription = Consumer<String> { description-> println("description: $description")}
    val tetris = TetrisUI(inBrowserOpener, contentDescription)


    val settings = AppSettings(true)
    settings.width = 400
    settings.height = 900
    settings.isVSync = true
    settings.samples = 4
    // This runs after the fields above are set, so values stored under this key may replace them,
    // while the title set next always wins.
    settings.load("Tetris5min")
    settings.title = "Tetris5min"
    tetris.setSettings(settings)

    tetris.start()
}
