/*
 * Starts the desktop game. It loads the local store, puts platform services, the store, the
 * version and two font files into the UI settings, and builds the jME window settings from fixed
 * values, saved preferences and an optional --fullscreen flag. It then sets a window icon set and
 * attaches the gamepad poller before starting the app. The order of settings calls matters,
 * because load replaces values set before it.
 */
package com.valmeza.tetris

import com.valmeza.app.ui.FontSettings
import com.valmeza.app.ui.JmeAppSettings
import com.valmeza.common.platform.DesktopBrowserOpener
import com.valmeza.common.platform.DesktopClipboard
import com.valmeza.common.store.DefTetrisDesktopLocalStore
import com.valmeza.common.utils.VersionInfo
import com.valmeza.tetris.desktop.GlfwGamepadPoller
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.system.AppSettings
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.function.Consumer
import javax.imageio.ImageIO

fun main(args: Array<String>) {

    // Canonical and binary names differ only for nested classes; for a top-level class both lines
    // print the same text.
    val className = TetrisUI::class.java.canonicalName
    println("className: $className")

    val className2 = TetrisUI::class.java.name
    println("className2: $className2")

    val inBrowserOpenner = DesktopBrowserOpener()

    // Each description string handed to this consumer is only printed to stdout.
    val contentDescription = Consumer<String> { description -> println("description: $description") }

    // Passing true starts from jME's default settings.
    val settings = AppSettings(true)

    val localStore = DefTetrisDesktopLocalStore()
    // The store is loaded before it goes into JmeAppSettings, so the UI sees saved values from its
    // first use.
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
    settings.setWidth(1024)
    settings.setHeight(768)
    settings.setVSync(false)
    // With VSync off, this frame-rate limit is what caps the render loop at 200 frames per second.
    settings.setFrameRate(200)
    settings.setSamples(4)
    // Values stored under this preferences key replace those set above, so a saved size overrides
    // 1024x768; the title and the fullscreen values set afterwards are not overwritten.
    settings.load("User UI")
    settings.setTitle("UserUI")

    if (args.contains("--fullscreen")) {
        val gd = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        val dm = gd.displayMode
        settings.setWidth(dm.width)
        settings.setHeight(dm.height)
        settings.setFrequency(dm.refreshRate)
        // DisplayMode reports BIT_DEPTH_MULTI (-1) when the device supports several depths; any
        // value of 0 or less falls back to 32.
        settings.setBitsPerPixel(if (dm.bitDepth > 0) dm.bitDepth else 32)
        settings.setFullscreen(true)
        settings.setTitle("Tetris5min")
    }

    settings.setUseJoysticks(true)

    // Window icon: the original image plus 32 and 16 pixel copies,
    // so the OS can pick a size per context.
    try {
        // ImageIO.read returns null when no reader can decode the data, hence the null check; a
        // missing resource makes read throw, which the catch turns into a log line, so startup
        // goes on without icons.
        val src = ImageIO.read(TetrisUI::class.java.getResource("/tetris-icon.png"))
        if (src != null) {
            val images = arrayOf<BufferedImage>(
                src,
                scaleIcon(src, 32),
                scaleIcon(src, 16)
            )
            settings.setIcons(images)
        }
    } catch (e: Exception) {
        println("Failed to load window icon: ${e.message}")
    }


    main.setSettings(settings)
    // GLFW gamepad D-pad poller: reads the D-pad through GLFW's gamepad API
    // and dispatches it to the game and the menus.
    main.stateManager.attach(GlfwGamepadPoller())
    main.start()
}

/**
 * Draws the whole source into a size x size ARGB image with bilinear filtering, without keeping
 * the aspect ratio: a 256x128 source becomes 32x32, shrunk 8x across and 4x down. dispose releases
 * the graphics context.
 */
private fun scaleIcon(src: BufferedImage, size: Int): BufferedImage {
    val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g: Graphics2D = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(src, 0, 0, size, size, null)
    g.dispose()
    return out
}
