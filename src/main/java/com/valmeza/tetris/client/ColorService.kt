/*
 * Turns color names and FigureColor values into jME ColorRGBA values. A name is looked up in a map
 * read once from the classpath resource player-colors.properties, first by exact match and then
 * ignoring case. An unknown or blank name gets a random opaque color, cached per name so repeated
 * lookups return the same color. toColor is a fixed mapping that does not use the file. All state
 * lives in the companion object, so every caller shares one map and one cache.
 */
package com.valmeza.tetris.client

import com.valmeza.tetris.logic.figure.FigureColor
import com.jme3.math.ColorRGBA

import java.io.InputStreamReader
import java.util.Properties

import kotlin.random.Random

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ColorService {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(ColorService::class.java)
        /**
         * Stays null until the first lookup of a non-blank name and then holds whatever loaded,
         * even an empty map, so the file is read at most once.
         */
        private var colorMap: Map<String, ColorRGBA>? = null
        private val randomColorCache: MutableMap<String, ColorRGBA> = mutableMapOf()

        /**
         * Load color mappings from properties file
         */
        private fun loadColorMappings(): Map<String, ColorRGBA> {
            if (colorMap != null) {
                return colorMap!!
            }

            val colors = mutableMapOf<String, ColorRGBA>()

            try {
                // Load properties file using class loader
                val inputStream = ColorService::class.java.classLoader.getResourceAsStream("player-colors.properties")

                if (inputStream != null) {
                    val properties = Properties()
                    InputStreamReader(inputStream).use { reader ->
                        properties.load(reader)
                    }

                    properties.forEach { (key, value) ->
                        val colorName = key.toString()
                        val rgbaString = value.toString()

                        try {
                            // For example, "1,0,0.5,1" becomes ColorRGBA(1, 0, 0.5, 1). A value
                            // without exactly four parts is skipped without a log line, while a
                            // non-numeric part throws, is logged, and the other entries still
                            // load.
                            val parts = rgbaString.split(",").map { it.toFloat() }
                            if (parts.size == 4) {
                                val color = ColorRGBA(parts[0], parts[1], parts[2], parts[3])
                                colors[colorName] = color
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

            // The assignment comes after the try, so a missing file or read error also caches the
            // partial or empty map and is not retried.
            colorMap = colors
            return colors
        }

        /**
         * Generate or retrieve cached random color for a given key
         */
        private fun generateRandomColor(key: String): ColorRGBA {
            // getOrPut builds a color only on the first request for a key. Each channel is in [0,
            // 1), and alpha is always 1.
            return randomColorCache.getOrPut(key) {
                val color = ColorRGBA(
                    Random.nextFloat(),
                    Random.nextFloat(),
                    Random.nextFloat(),
                    1f
                )
                log.debug("Generated and cached random color for key '$key': $color")
                color
            }
        }

        /**
         * Get color by name, with fallback to random color generation
         */
        fun getColorByName(colorName: String?): ColorRGBA {
            // Null, empty and whitespace-only names all share the "default" cache key.
            if (colorName.isNullOrBlank()) {
                // Generate random color for null/empty input
                return generateRandomColor("default")
            }

            val colors = loadColorMappings()

            // Try exact match first
            colors[colorName]?.let { return it }

            // Try case-insensitive match
            colors.entries.find { it.key.equals(colorName, ignoreCase = true) }?.let { return it.value }

            // Cache and return random color for unknown color names
            // Use the color name as the cache key so same name always gets same color
            log.debug("Color not found: '$colorName', using cached random color")
            // The cache key is case-sensitive, so an unknown "Navy" and "navy" get two different
            // random colors.
            return generateRandomColor(colorName)
        }

        fun toColor(fColor: FigureColor): ColorRGBA {
            // The when has no else, so it compiles only while it covers every FigureColor value,
            // and a new value needs a branch here.
            return when (fColor) {
                FigureColor.NOT_SET -> ColorRGBA.Gray
                // fromRGBA255 scales each 0 to 255 channel to 0 to 1, so 125 becomes about 0.49.
                FigureColor.AQUA_BLUE -> ColorRGBA.fromRGBA255(125,125,255,255)
                FigureColor.ROYAL_BLUE -> ColorRGBA.Blue
                FigureColor.GREEN -> ColorRGBA.Green
                FigureColor.ORANGE -> ColorRGBA.Orange
                FigureColor.RED -> ColorRGBA.Red
                FigureColor.VIOLET -> ColorRGBA.fromRGBA255(255, 0, 255, 255)
                FigureColor.YELLOW -> ColorRGBA.Yellow
                FigureColor.WHITE -> ColorRGBA.White
                FigureColor.PINK -> ColorRGBA.fromRGBA255(255, 192, 203, 255)
                FigureColor.CYAN -> ColorRGBA.fromRGBA255(0, 255, 255, 255)
                // This gives the same color as VIOLET.
                FigureColor.MAGENTA -> ColorRGBA.fromRGBA255(255, 0, 255, 255)
                FigureColor.BROWN -> ColorRGBA.fromRGBA255(165, 42, 42, 255)
                FigureColor.LIME -> ColorRGBA.fromRGBA255(50, 205, 50, 255)
                FigureColor.TEAL -> ColorRGBA.fromRGBA255(0, 128, 128, 255)
                FigureColor.PURPLE -> ColorRGBA.fromRGBA255(128, 0, 128, 255)
                FigureColor.GOLD -> ColorRGBA.fromRGBA255(255, 215, 0, 255)
                FigureColor.SILVER -> ColorRGBA.fromRGBA255(192, 192, 192, 255)
            }
        }
    }
}
