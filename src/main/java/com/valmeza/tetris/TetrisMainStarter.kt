/*
 * Desktop entry point that prints two forms of the TetrisUI class name, builds jME AppSettings and
 * starts the game. It sets window defaults of 400 by 900 with vsync, 4 samples and no joysticks.
 * It then loads the saved "Tetris5min" settings, loads the local store, and wires the clipboard,
 * browser opener, message printer, store, version and fonts into a JmeAppSettings. That object and
 * Messages go to TetrisUI, which is given the settings before start.
 */
package com.valmeza.tetris

import com.valmeza.app.ui.FontSettings
import com.valmeza.app.ui.JmeAppSettings
import com.valmeza.common.platform.DesktopBrowserOpener
import com.valmeza.common.platform.DesktopClipboard
import com.valmeza.common.store.DefTetrisDesktopLocalStore
import com.valmeza.common.utils.VersionInfo
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings

import java.util.function.Consumer

fun main(args: Array<String>) {
    val className = TetrisUI::class.java.canonicalName
    println("className: $className")
    val className2 = TetrisUI::class.java.name
    println("className2: $className2")

    val desktopBrowserOpener = DesktopBrowserOpener()
    // Message display only prints the text to standard output.
    val displayMessageService : Consumer<String> = Consumer { description: String ->
        println("description: $description")
    }

    val settings = AppSettings(true)
    settings.setUseJoysticks(false)
    settings.width = 400
    settings.height = 900
    settings.isVSync = true
    settings.samples = 4

    // Loading after the defaults lets stored values replace them, and setting the title afterwards
    // keeps it fixed whatever was stored.
    settings.load("Tetris5min")
    settings.title = "Tetris5min"

    val localStore = DefTetrisDesktopLocalStore()
    localStore.load()

    val clipboardCopy = DesktopClipboard()
    val jas = JmeAppSettings(clipboardCopy, desktopBrowserOpener, displayMessageService,
                             localStore, VersionInfo.appVersion,
                             FontSettings("fonts/west/west.fnt", "fonts/east/east3.fnt")
                            )

    val main = TetrisUI(jas, Messages())
    // The settings must be set before start so the window is created with them.
    main.setSettings(settings)
    main.start()
}
