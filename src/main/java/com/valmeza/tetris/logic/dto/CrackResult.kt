/*
 * Lists three outcome values, NOTHING, CRACK and BROKE, for one crack.
 */
package com.valmeza.tetris.logic.dto

enum class CrackResult {
    NOTHING, CRACK, BROKE
}
