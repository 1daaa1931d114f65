/*
 * Lists the two glass states, FALLING and SHRINKING, with no extra data.
 */
package com.valmeza.tetris.logic

enum class GlassState {
    FALLING, SHRINKING
}
