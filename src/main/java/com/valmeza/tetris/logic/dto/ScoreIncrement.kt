/*
 * A score gain split into base and combo parts; total adds them on every read.
 */
package com.valmeza.tetris.logic.dto

data class ScoreIncrement(val baseScore: Long, val comboBonus: Long){
    val total: Long get() = baseScore + comboBonus
}
