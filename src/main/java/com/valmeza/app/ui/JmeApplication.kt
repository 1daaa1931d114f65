/*
 * Base jME application that sets up the message language, the Lemur glass styles and the fonts.
 * initLangAndFont sets the font on the "glass" and "glassText" selectors, so GuiGlobals must be
 * initialized first, as simpleInitApp and initStyles do. For ja, ko and zh the east font loads at
 * once. For any other language the west font is set first, then a thread released by fontMonitor
 * loads the east font and enqueues the swap.
 */
package com.valmeza.app.ui

import com.valmeza.common.locales.AppMessages
import com.valmeza.common.locales.MessagesService
import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.jme3.lemur.styles.LemurGlassStyle
import com.valmeza.jme3.lemur.styles.LemurGlassTextStyle
import com.jme3.app.BasicProfilerState
import com.jme3.app.DebugKeysAppState
import com.jme3.app.SimpleApplication
import com.jme3.app.StatsAppState
import com.jme3.app.state.ScreenshotAppState
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.OptionPanelState
import org.slf4j.Logger
import java.util.concurrent.CountDownLatch
import org.slf4j.LoggerFactory

abstract class JmeApplication(val jas : JmeAppSettings, val appMessage: AppMessages) : SimpleApplication(
    StatsAppState(),
    DebugKeysAppState(),
    BasicProfilerState(false),
    OptionPanelState(),
    ScreenshotAppState("screenshots", System.currentTimeMillis())
) {
    val log: Logger = LoggerFactory.getLogger(JmeApplication::class.java)

    val messages: MessagesService = MessagesService()

    init {
        // This runs before the lang property is used, so messages is ready when initLangAndFont
        // sets lang.
        messages.initMessages(appMessage)
    }

    /**
     * By default button text gets one space on each side, e.g. "OK" becomes " OK "; label text
     * passes through unchanged.
     */
    var buttonTextDecorator: (String) -> String = { " $it " }
    var labelTextDecorator: (String) -> String = { it }

    protected var sysLang: String? = null

    init {
        // Read once at construction; null if the JVM has no user.language property.
        sysLang = System.getProperty("user.language")
    }

    var lang: String
        get() = messages.lang
        set(lang) {
            messages.lang = lang
        }

    /**
     * Monitor, waiting for eastern font loading finish in another thread
     */
    val fontMonitor = CountDownLatch(1)


    protected fun initLangAndFont() {
        val startTime = System.nanoTime()
        val storedLang = jas.localStore.getLang()
        // A stored language wins; otherwise the system language is used, and the !! throws when
        // both are null.
        val initialLang = storedLang ?: sysLang!!
        lang = initialLang

        log.info("initialLang/appLang: $initialLang")

        // The match is on the exact string, so "de" or "en" takes the else branch.
        val font = when (initialLang) {
            "ja" -> assetManager.loadFont(jas.fonts.east)
            "ko" -> assetManager.loadFont(jas.fonts.east)
            "zh" -> assetManager.loadFont(jas.fonts.east)
            else -> {
                // Waits for the countDown below, so the east font load starts only after the west
                // font is set.
                Thread {
                    // Blocks until the countDown below, so the east font cannot be applied before
                    // the west one is set.
                    fontMonitor.await()
                    val newFont = assetManager.loadFont(jas.fonts.east)
                    log.info("loaded full font after ${(System.nanoTime() - startTime) / 1000000.0}ms")

                    // enqueue runs this block on the update thread, so the styles are changed only
                    // there and not from the loader thread.
                    enqueue {
                        log.info("apply full font after ${(System.nanoTime() - startTime) / 1000000.0}ms")
                        GuiGlobals.getInstance().styles.getSelector("glass").set("font", newFont)
                        GuiGlobals.getInstance().styles.getSelector("glassText").set("font", newFont);
                    }
                }.start()

                assetManager.loadFont(jas.fonts.west)
            }
        }
        log.info("font : {}", font)
        GuiGlobals.getInstance().styles.getSelector("glass").set("font", font)
        GuiGlobals.getInstance().styles.getSelector("glassText").set("font", font);

        // Runs on every branch; for ja, ko or zh no thread is waiting on it.
        fontMonitor.countDown()
    }

    protected fun initStyles() {
        // initialize the globals access so that the default
        // components can find what they need.
        GuiGlobals.initialize(this)

        val style = GuiGlobals.getInstance().styles

        log.info("height / fontsize: {}", settings.height / BaseAppConstants.FONT_BUTTON)
        log.info("width / fontsize: {}", settings.width / BaseAppConstants.FONT_BUTTON)
        // Font sizes scale with the window height, e.g. 720 px gives 45.
        BaseAppConstants.recalculateFontSizes(settings.height / 16f)
        log.info("after: width / fontsize: {}", settings.width / BaseAppConstants.FONT_BUTTON)
        // The info label uses the smaller bound, e.g. 1280x720 gives min(30, 64) = 30.
        BaseAppConstants.FONT_INFO_LABEL = Math.min((settings.height / 24f), (settings.width / 20f))

        LemurGlassStyle()

        LemurGlassTextStyle()

        style.defaultStyle = "glass"
    }

    override fun simpleInitApp() {
        // The app keeps updating when the window loses focus, and the fps and stats overlays are
        // hidden.
        setPauseOnLostFocus(false)
        setDisplayFps(false)
        setDisplayStatView(false)
        GuiGlobals.initialize(this)
    }
}
