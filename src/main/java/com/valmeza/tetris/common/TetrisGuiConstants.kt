/*
 * Keeps the game interface's shared font sizes, default inset and color palette in one companion
 * object. The sizes are mutable so that recalculateFontSizes can rescale every one of them in
 * proportion to a new button font size, while the colors stay fixed.
 */
package com.valmeza.tetris.common

import com.jme3.math.ColorRGBA

class TetrisGuiConstants {

    companion object {
        var FONT_INFO_LABEL: Float = 32f

        var FONT_INFO_SMALL: Float = 26f

        var FONT_INFO_TINY: Float = 20f

        var FONT_INFO_TINY_ANDROID: Float = 14f

        var FONT_BUTTON: Float = 32f

        var FONT_MAIN_TITLE: Float = 48f

        var FONT_INFO_WINDOW_TITLE: Float = 36f

        var INSETS_DEFAULT: Float = 10f

        var BACKGROUND_COLOR: ColorRGBA = ColorRGBA(0.25f, 0.50f, 0.50f, 1.0f)

        val BUTTON_COLOR_GRAY = ColorRGBA(0.4f, 0.4f, 0.4f, 0.7f)

        val BUTTON_COLOR_BLUE = ColorRGBA(0.05f, 0.3f, 0.9f, 0.7f)

        val BUTTON_COLOR_YELLOW = ColorRGBA(1.0f, 1.0f, 0f, 0.7f)

        val BUTTON_COLOR_DEFAULT = ColorRGBA(0f, 0.75f, 0.75f, 0.5f)

        val UI_COLOR_GRAY_MEDIUM = ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f)

        val UI_COLOR_GRAY_DARK = ColorRGBA(0.5f, 0.5f, 0.5f, 0.7f)

        val UI_COLOR_ORANGE = ColorRGBA(1f, 0.5f, 0f, 1f)

        val HIGHSCORE_COLOR_FIRST_PLACE = ColorRGBA(1f, 0.4f, 0f, 1f)

        val HIGHSCORE_COLOR_SECOND_PLACE = ColorRGBA(0.8f, 0.6f, 0f, 1f)

        val HIGHSCORE_COLOR_TOP_TEN = ColorRGBA(0.9f, 0.9f, 0.2f, 1f)

        val HIGHSCORE_COLOR_OTHER = ColorRGBA(0.2f, 0.8f, 0.6f, 1f)

        fun recalculateFontSizes(newButtonSize: Float) {
            // The ratio is taken before FONT_BUTTON is overwritten. With the default 32, a new
            // size of 48 gives 1.5, which turns the label font 32 into 48 and the inset 10 into
            // 15.
            val scaleBtnFactor = newButtonSize / FONT_BUTTON
            FONT_BUTTON = newButtonSize
            // Each call multiplies the current values, so repeated calls compound from the last
            // sizes rather than from the defaults.
            FONT_INFO_LABEL *= scaleBtnFactor
            FONT_INFO_SMALL *= scaleBtnFactor
            FONT_INFO_TINY *= scaleBtnFactor
            FONT_INFO_TINY_ANDROID *= scaleBtnFactor
            FONT_MAIN_TITLE *= scaleBtnFactor
            FONT_INFO_WINDOW_TITLE *= scaleBtnFactor
            INSETS_DEFAULT *= scaleBtnFactor
        }
    }
}
