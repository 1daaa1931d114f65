package com.valmeza.tetris.logic

import com.valmeza.tetris.logic.figure.FigureType

/**
 * Represents a single cell in the glass (playing field).
 * Tracks cell type, when it was locked, and whether it is cracked.
 */
data class GlassCell(
    val type: FigureType,
    val lockTime: Long = System.currentTimeMillis(),
    val isCracked: Boolean = false
) {
    companion object {
        /**
         * Emptiness depends only on type, so a lockTime of 0 here has no effect on isEmpty.
         */
        val EMPTY = GlassCell(FigureType.NOT_SET, 0)
        
        // Constants for fading cells
        const val FADED_THRESHOLD_MS = 120000L // 120 seconds for full fade
        const val MAX_FADE_FACTOR = 0.65f // 65% darker at maximum fade
        
        // Constants for cracking mechanic
        const val CRACK_INTERVAL_MS = 15000L // 15 seconds
        const val CRACK_BONUS_SCORE = 50 // Bonus for cracking a cell
    }
    
    fun isEmpty(): Boolean = type == FigureType.NOT_SET
    
    /**
     * Get fade factor based on age of locked cell (0.0 = new, MAX_FADE_FACTOR = fully faded).
     */
    fun getFadeFactor(): Float {
        // Without this check, an empty cell's lockTime of 0 would give maximum fade.
        if (isEmpty()) return 0f
        
        val currentTime = System.currentTimeMillis()
        val age = currentTime - lockTime
        
        return if (age >= FADED_THRESHOLD_MS) {
            MAX_FADE_FACTOR
        } else {
            (age / FADED_THRESHOLD_MS.toFloat() * MAX_FADE_FACTOR).coerceIn(0f, MAX_FADE_FACTOR)
        }
    }
    
    /**
     * Check if cell is faded.
     */
    fun isFaded(): Boolean {
        if (isEmpty()) return false
        val currentTime = System.currentTimeMillis()
        val age = currentTime - lockTime
        // True exactly when getFadeFactor returns MAX_FADE_FACTOR.
        return age >= FADED_THRESHOLD_MS
    }
}
