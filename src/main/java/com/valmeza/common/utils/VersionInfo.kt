package com.valmeza.common.utils

import java.util.Properties

/**
 * Информация о версии приложения.
 * Значения загружаются из ресурса version.properties.
 */
object VersionInfo {
    private val properties = Properties()
    
    init {
        // A missing resource or a read failure leaves properties empty, so appVersion returns
        // "dev".
        try {
            val inputStream = VersionInfo::class.java.classLoader
                .getResourceAsStream("version.properties")
            if (inputStream != null) {
                properties.load(inputStream)
                inputStream.close()
            }
        } catch (e: Exception) {
            // Printed rather than thrown, so object initialisation never fails here.
            println("Failed to load version.properties: ${e.message}")
        }
    }
    
    /**
     * Версия приложения, либо "dev", если она не задана.
     */
    val appVersion: String
        get() = properties.getProperty("appVersion", "dev")
}
