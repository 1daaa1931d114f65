/*
 * Reads version.properties from the classpath once, when the object is first used; a missing file
 * leaves the properties empty and a load error is only printed.
 */
package com.valmeza.tetris

import java.util.Properties

object VersionInfo {
    private val properties = Properties()

    init {
        try {
            val inputStream = VersionInfo::class.java.classLoader
                .getResourceAsStream("version.properties")
            if (inputStream != null) {
                properties.load(inputStream)
                inputStream.close()
            }
        } catch (e: Exception) {
            println("Failed to load version.properties: ${e.message}")
        }
    }

    /**
     * Falls back to 1.0.0 when the key is absent.
     */
    val appVersion: String
        get() = properties.getProperty("appVersion", "1.0.0")
}
