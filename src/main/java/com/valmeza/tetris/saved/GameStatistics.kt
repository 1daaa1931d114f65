/*
 * Mutable per-game counters for line clears by size, combo clears, cracked cells and spawned
 * figure types, plus game duration; each inc method bumps one of them.
 */
package com.valmeza.tetris.saved

import com.valmeza.tetris.logic.figure.FigureType

data class GameStatistics(
    var oneLineClears: Int = 0,
    var twoLineClears: Int = 0,
    var threeLineClears: Int = 0,
    var fourLineClears: Int = 0,
    var oneLineComboClears: Int = 0,
    var twoLineComboClears: Int = 0,
    var threeLineComboClears: Int = 0,
    var fourLineComboClears: Int = 0,
    var crackedCellsCleared: Int = 0,
    var figureCounts: MutableMap<FigureType, Int> = mutableMapOf(),
    var gameDuration: Long = 0
) {
    fun incFigure(type: FigureType) {
        // NOT_SET is skipped, so the map holds only real figure types.
        if (type == FigureType.NOT_SET) return
        figureCounts[type] = (figureCounts[type] ?: 0) + 1
    }

    fun incLines(lines: Int) {
        // Only counts of 1 to 4 are recorded; any other value, such as 0 or 5, changes nothing.
        when (lines) {
            1 -> oneLineClears++
            2 -> twoLineClears++
            3 -> threeLineClears++
            4 -> fourLineClears++
        }
    }

    fun incCombo(lines: Int) {
        when (lines) {
            1 -> oneLineComboClears++
            2 -> twoLineComboClears++
            3 -> threeLineComboClears++
            4 -> fourLineComboClears++
        }
    }

    fun incCrackedCells(count: Int) {
        // Zero or negative counts are ignored, so this call never lowers the total.
        if (count <= 0) return
        crackedCellsCleared += count
    }
}
