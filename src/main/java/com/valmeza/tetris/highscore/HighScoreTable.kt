package com.valmeza.tetris.highscore

/**
 * Data class to store high scores in JSON format
 */
data class HighScoreTable(
    val entries: MutableList<HighScoreEntry> = mutableListOf()
) {
    companion object {
        const val MAX_ENTRIES = 30
    }
    
    /**
     * Add a new score and maintain the maximum entries limit
     */
    fun addScore(entry: HighScoreEntry) {
        entries.add(entry)
        // Sort by score descending
        if (entries.size > 1) {
            entries.sortByDescending { it.score }
        }
        // Keep only top entries
        if (entries.size > MAX_ENTRIES) {
            // Each call adds one entry, so removing the lowest after sorting keeps a list within
            // MAX_ENTRIES at that size.
            entries.removeAt(entries.size - 1)
        }
    }
}
