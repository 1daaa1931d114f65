package com.valmeza.tetris.logic

// Enum for button types
enum class ButtonType {
    /**
     * DOWN_FAST is drawn as two down arrows side by side.
     */
    LEFT, RIGHT, DOWN, DOWN_FAST, ROTATE
}
