package com.valmeza.jme3.lemur

import com.jme3.math.ColorRGBA
import org.slf4j.LoggerFactory

/**
 * Shared constants and utility methods for Lemur-based UI.
 * Contains style, dimensions, colors, and other UI-related constants.
 */
object BaseAppConstants {

    // Default Lemur style
    const val STYLE_DEFAULT: String = "glass"
    const val STYLE_TEXT_DEFAULT: String = "glassText"

    // Font sizes for labels (mutable to allow resize recalculation)
    var DEFAULT_LABEL_FONT_SIZE: Float = 16f
    /**
     * Computed once at load from the initial 16, giving 12. After that it only follows
     * DEFAULT_LABEL_FONT_SIZE by being scaled with the same ratio.
     */
    var SMALLER_LABEL_FONT_SIZE: Float = DEFAULT_LABEL_FONT_SIZE * SMALLER_LABEL_SCALE
    const val SMALLER_LABEL_SCALE: Float = 0.75f

    // Font sizes for UI elements (mutable to allow resize recalculation)
    var FONT_INFO_LABEL: Float = 32f
    var FONT_INFO_SMALL: Float = 26f
    var FONT_INFO_TINY: Float = 20f
    var FONT_INFO_TINY_ANDROID: Float = 14f
    var FONT_BUTTON: Float = 32f
    var FONT_MAIN_TITLE: Float = 48f
    var FONT_INFO_WINDOW_TITLE: Float = 36f

    // Insets (mutable to allow resize recalculation)
    var INSETS_DEFAULT: Float = 6f
    var INSETS_CURRENT: Float = INSETS_DEFAULT

    // Background color
    @JvmField
    var BACKGROUND_COLOR: ColorRGBA = ColorRGBA(0.25f, 0.5f, 0.5f, 1f)

    // Button colors
    val BUTTON_COLOR_GRAY: ColorRGBA = ColorRGBA(0.4f, 0.4f, 0.4f, 0.7f)
    val BUTTON_COLOR_BLUE: ColorRGBA = ColorRGBA(0.05f, 0.3f, 0.9f, 0.7f)
    val BUTTON_COLOR_YELLOW: ColorRGBA = ColorRGBA(1f, 1f, 0f, 0.7f)
    val BUTTON_COLOR_DEFAULT: ColorRGBA = ColorRGBA(0f, 0.75f, 0.75f, 0.5f)

    // UI element colors
    val UI_COLOR_GRAY_MEDIUM: ColorRGBA = ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f)
    val UI_COLOR_GRAY_DARK: ColorRGBA = ColorRGBA(0.5f, 0.5f, 0.5f, 0.7f)
    val UI_COLOR_ORANGE: ColorRGBA = ColorRGBA(1f, 0.5f, 0f, 1f)

    // Highscore list medal colors
    val HIGHSCORE_COLOR_FIRST_PLACE: ColorRGBA = ColorRGBA(1f, 0.4f, 0f, 1f)
    val HIGHSCORE_COLOR_SECOND_PLACE: ColorRGBA = ColorRGBA(0.8f, 0.6f, 0f, 1f)
    val HIGHSCORE_COLOR_TOP_TEN: ColorRGBA = ColorRGBA(0.9f, 0.9f, 0.2f, 1f)
    val HIGHSCORE_COLOR_OTHER: ColorRGBA = ColorRGBA(0.2f, 0.8f, 0.6f, 1f)

    /**
     * Computed label scale value.
     */
    fun computeSmallerFont(baseSize: Float = DEFAULT_LABEL_FONT_SIZE): Float = baseSize * SMALLER_LABEL_SCALE

    /**
     * Recalculate font sizes based on resize ratio.
     *
     * @param newButtonSize new button font size
     */
    fun recalculateFontSizes(newButtonSize: Float) {
        val logger = LoggerFactory.getLogger(BaseAppConstants::class.java)
        logger.info("recalculateFontSizes: newButtonSize={}", newButtonSize)

        // The ratio is taken against the current button size, so repeated calls compose. For
        // example, 32 to 48 gives 1.5, turning FONT_INFO_LABEL 32 into 48 and
        // DEFAULT_LABEL_FONT_SIZE 16 into 24. A newButtonSize of 0 zeroes every size, and the next
        // call then divides by zero.
        val ratio = newButtonSize / FONT_BUTTON

        // This must come after the ratio is taken, since the ratio divides by the old value.
        FONT_BUTTON = newButtonSize
        FONT_INFO_LABEL *= ratio
        FONT_INFO_SMALL *= ratio
        FONT_INFO_TINY *= ratio
        FONT_INFO_TINY_ANDROID *= ratio
        FONT_MAIN_TITLE *= ratio
        FONT_INFO_WINDOW_TITLE *= ratio
        INSETS_DEFAULT *= ratio
        DEFAULT_LABEL_FONT_SIZE *= ratio
        SMALLER_LABEL_FONT_SIZE *= ratio
        // Resets INSETS_CURRENT to the scaled default, dropping any other value it held.
        INSETS_CURRENT = INSETS_DEFAULT
    }
}
