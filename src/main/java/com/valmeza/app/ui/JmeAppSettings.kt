/*
 * Bundles the services and values a JmeApplication is built with; initLangAndFont reads localStore
 * for a stored language and fonts for the asset paths.
 */
package com.valmeza.app.ui

import com.valmeza.common.platform.BrowserOpener
import com.valmeza.common.platform.Clipboard
import com.valmeza.common.store.LocalStore
import java.util.function.Consumer

data class JmeAppSettings(
    val clipboard: Clipboard,
    val openInBrowser: BrowserOpener,
    var contentDescription: Consumer<String>,
    val localStore: LocalStore,
    val appVersion: String,
    val fonts: FontSettings,
)
