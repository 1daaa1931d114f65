/*
 * Resolves a player's color name to a jME ColorRGBA. The name-to-RGBA mappings are read once from
 * a classpath properties file, and any unknown name falls back to a random opaque color.
 * getColorByName drives the flow: it triggers the lazy load, tries an exact match and then a
 * case-insensitive one, and otherwise asks generateRandomColor. That method's cache keeps each
 * name's fallback color stable for the life of the process. Both maps live in the companion
 * object, so every caller shares them.
 */
package com.valmeza.tetris.client

import com.jme3.math.ColorRGBA
import org.slf4j.LoggerFactory
import java.io.InputStreamReader
import java.util.Properties
import kotlin.random.Random

class PlayerColorService {

    companion object {
        private val log = LoggerFactory.getLogger(PlayerColorService::class.java)
        /**
         * Null means the mappings have not been loaded yet.
         */
        private var colorMap: Map<String, ColorRGBA>? = null
        private val randomColorCache = mutableMapOf<String, ColorRGBA>()

        private fun loadColorMappings(): Map<String, ColorRGBA> {
            if (colorMap != null) {
                return colorMap!!
            }

            val colors = mutableMapOf<String, ColorRGBA>()

            try {
                // Load properties file from classpath
                val inputStream = PlayerColorService::class.java.classLoader.getResourceAsStream("player-colors.properties")

                if (inputStream != null) {
                    val properties = Properties()
                    InputStreamReader(inputStream).use { reader ->
                        properties.load(reader)
                    }

                    // Parse colors from properties
                    for ((colorName, rgbaString) in properties) {
                        try {
                            // Each value must be four comma-separated floats, so "1,0,0,1" gives
                            // opaque red. Lists with another count are skipped without a log, and
                            // unparsable numbers are logged and skipped.
                            val rgba = (rgbaString as String).split(",").map { it.toFloat() }
                            if (rgba.size == 4) {
                                colors[colorName.toString()] = ColorRGBA(rgba[0], rgba[1], rgba[2], rgba[3])
                            }
                        } catch (e: Exception) {
                            log.warn("Failed to parse color: $colorName = $rgbaString", e)
                        }
                    }

                    log.info("Loaded ${colors.size} color mappings")
                } else {
                    log.warn("Could not find player-colors.properties file")
                }
            } catch (e: Exception) {
                log.error("Error loading color mappings", e)
            }

            // Stored even when the map is empty or loading failed, so later calls never retry
            // reading the file.
            colorMap = colors
            return colors
        }

        fun getColorByName(colorName: String?): ColorRGBA {
            if (colorName.isNullOrBlank()) {
                // Use "default" as the cache key for null/blank color names
                return generateRandomColor("default")
            }

            val colors = loadColorMappings()

            // Try exact match first
            colors[colorName]?.let { return it }

            // Try case-insensitive match
            colors.forEach { (name, color) ->
                if (name.equals(colorName, ignoreCase = true)) {
                    return color
                }
            }

            // Return cached random color if not found
            log.debug("Color not found: '$colorName', using cached random color")
            return generateRandomColor(colorName)
        }

        private fun generateRandomColor(key: String): ColorRGBA {
            // Check cache first
            randomColorCache[key]?.let { return it }

            // Generate new random color and cache it
            val randomColor = ColorRGBA(
                Random.nextFloat(),
                Random.nextFloat(),
                Random.nextFloat(),
                1f
            )
            randomColorCache[key] = randomColor
            log.debug("Generated and cached random color for key '$key': $randomColor")
            return randomColor
        }
    }
}
