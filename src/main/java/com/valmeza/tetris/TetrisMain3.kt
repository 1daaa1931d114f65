/*
 * Starts a third desktop instance of the game that stores its settings in settings_3.json. Apart
 * from that file name, it builds the same UI settings and the same 800x600 VSync window with one
 * icon as the second launcher, and then starts the app.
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
import javax.imageio.ImageIO

fun main(args: Array<String>) {

    val className = TetrisUI::class.java.canonicalName
    println("className: $className")

    val className2 = TetrisUI::class.java.name
    println("className2: $className2")

    val inBrowserOpenner = DesktopBrowserOpener()

    val contentDescription = Consumer<String> { description -> println("description: $description") }

    val settings = AppSettings(true)

    // The separate file keeps saved settings from mixing with those of the other launchers.
    val localStore = DefTetrisDesktopLocalStore(fileName = "settings_3.json")
    localStore.load()

    val clipboardCopy = DesktopClipboard()
    val jas = JmeAppSettings(
        clipboardCopy, inBrowserOpenner, contentDescription, localStore,
        VersionInfo.appVersion, FontSettings(
            "fonts/west/west.fnt",
            "fonts/east/east3.fnt"
        )
    )

    val main = TetrisUI(jas, Messages())

    settings.setIcons(arrayOf(ImageIO.read(TetrisUI::class.java.getResource("/images/icon.png"))))
    settings.setWidth(800)
    settings.setHeight(600)
    settings.setVSync(true)
    settings.setSamples(4)
    // Preference values saved under "User UI" replace the window size set just above, but not the
    // title that follows.
    settings.load("User UI")
    settings.setTitle("UserUI")
    settings.setUseJoysticks(true)


    settings.setUseJoysticks(true)
    main.setSettings(settings)
    main.start()
}
