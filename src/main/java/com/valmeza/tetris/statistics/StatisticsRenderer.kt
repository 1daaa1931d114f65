/*
 * Turns a GameStatistics record and the final score into labelled rows for a statistics screen.
 * render is the one entry point. It pairs each counter with a per-unit score constant and passes
 * it to createLineClearStat or createComboStat, which compute a subtotal and that subtotal's share
 * of totalScore. It then adds usage shares for each figure. The row classes only hold the computed
 * numbers and print them with format; they do no arithmetic, and no state is kept between calls.
 */
package com.valmeza.tetris.statistics

import com.valmeza.tetris.logic.GlassCell
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.saved.GameStatistics
import com.valmeza.tetris.score.NewScoreManager

/**
 * Renders game statistics into localized, structured statistics for UI rendering.
 */
object StatisticsRenderer {

    /**
     * Rendered statistics in structured format.
     */
    data class RenderedStatistics(
        val lineClearStats: List<LineClearStat>,
        val comboStats: List<ComboStat>,
        val crackedCellsStat: LineClearStat,
        val figuresSummary: LineClearStat,
        val timeStat: LineClearStat,
        val figureStats: List<FigureStat>
    )

    /**
     * Line clear statistic with score calculation.
     */
    data class LineClearStat(
        val name: String,
        val count: Int,
        val pointsPerClear: Int,
        val subtotal: Int,
        val percentage: Int
    ) {
        /**
         * The two leading spaces let rows nest under a heading, so a row reads like "  Double: 3 x
         * 100 = 300 (25%)".
         */
        fun format(): String {
            return "  $name: $count x $pointsPerClear = $subtotal ($percentage%)"
        }

        /**
         * Same text as format without the indent, for rows shown at top level.
         */
        fun formatNoIndent(): String {
            return "$name: $count x $pointsPerClear = $subtotal ($percentage%)"
        }
    }

    /**
     * Combo statistic with score calculation.
     */
    data class ComboStat(
        val name: String,
        val count: Int,
        val pointsPerCombo: Int,
        val subtotal: Int,
        val percentage: Int
    ) {
        /**
         * Same layout and two-space indent as LineClearStat.format, so combo rows line up with
         * line-clear rows.
         */
        fun format(): String {
            return "  $name: $count x $pointsPerCombo = $subtotal ($percentage%)"
        }
    }

    /**
     * Figure usage statistic.
     */
    data class FigureStat(
        val figureType: FigureType,
        val localizedName: String,
        val count: Int,
        val percentage: Int
    ) {
        /**
         * Shows only count and share, because figure rows carry no per-unit score.
         */
        fun format(): String {
            return "  $localizedName: $count ($percentage%)"
        }
    }

    /**
     * Renders complete statistics from GameStatistics.
     * 
     * @param stats The game statistics data holder
     * @param totalScore The total game score
     * @param msgs Localization messages
     * @param usedAdvancedFigures Whether advanced figures were enabled
     * @return Rendered statistics with all calculations
     */
    fun render(
        stats: GameStatistics,
        totalScore: Long,
        msgs: Messages,
        usedAdvancedFigures: Boolean
    ): RenderedStatistics {
        // Calculate line clear statistics
        val scoresMap = NewScoreManager.SCORES_FOR_LINES
        
        // Rows go in order from one to four lines. A line count missing from SCORES_FOR_LINES
        // gives zero points, so that row's subtotal and percentage are both zero. The combo rows
        // below reuse these same per-line scores.
        val lineClearStats = listOf(
            createLineClearStat(msgs.oneLine, stats.oneLineClears, scoresMap[1] ?: 0, totalScore),
            createLineClearStat(msgs.twoLines, stats.twoLineClears, scoresMap[2] ?: 0, totalScore),
            createLineClearStat(msgs.threeLines, stats.threeLineClears, scoresMap[3] ?: 0, totalScore),
            createLineClearStat(msgs.fourLines, stats.fourLineClears, scoresMap[4] ?: 0, totalScore)
        )
        
        // Calculate combo statistics
        val comboStats = listOf(
            createComboStat(msgs.oneLineCombo, stats.oneLineComboClears, scoresMap[1] ?: 0, totalScore),
            createComboStat(msgs.twoLinesCombo, stats.twoLineComboClears, scoresMap[2] ?: 0, totalScore),
            createComboStat(msgs.threeLinesCombo, stats.threeLineComboClears, scoresMap[3] ?: 0, totalScore),
            createComboStat(msgs.fourLinesCombo, stats.fourLineComboClears, scoresMap[4] ?: 0, totalScore)
        )
        
        // Calculate cracked cells statistic
        // Each cracked cell is shown as worth a fixed 50 points.
        val crackedCellsStat = createLineClearStat(
            msgs.crackedCells,
            stats.crackedCellsCleared,
            GlassCell.CRACK_BONUS_SCORE,
            totalScore
        )
        
        // Calculate total figures
        val figuresSum = stats.figureCounts.values.sum()
        // figuresSum adds every entry of figureCounts, not only the allowed figures listed later.
        // It is also the denominator for the per-figure shares.
        val figuresSummary = createLineClearStat(
            msgs.figuresUsed,
            figuresSum,
            NewScoreManager.POINTS_PER_FIGURE,
            totalScore
        )
        
        // Calculate time statistic
        val timeStat = createLineClearStat(
            msgs.time,
            stats.gameDuration.toInt(),
            NewScoreManager.POINTS_PER_SECOND,
            totalScore
        )
        
        // Calculate individual figure statistics
        val allowedFigures = DefGlassSizes.getFigures(usedAdvancedFigures)
        // NOT_SET is dropped so it never gets a row. An allowed figure absent from figureCounts
        // still gets a row with count 0.
        val figureStats = allowedFigures.filter { it != FigureType.NOT_SET }.map { ft ->
            val cnt = stats.figureCounts[ft] ?: 0
            // Share of all placed figures, truncated toward zero: 7 of 30 gives 23.33, shown as
            // 23. With no figures placed, the guard avoids dividing by zero and shows 0.
            val pct = if (figuresSum > 0) (cnt * 100.0 / figuresSum).toInt() else 0
            val localizedName = getLocalizedFigureName(ft, msgs)
            FigureStat(ft, localizedName, cnt, pct)
        }
        
        return RenderedStatistics(
            lineClearStats = lineClearStats,
            comboStats = comboStats,
            crackedCellsStat = crackedCellsStat,
            figuresSummary = figuresSummary,
            timeStat = timeStat,
            figureStats = figureStats
        )
    }
    
    /**
     * Creates a line clear statistic with score calculation.
     */
    private fun createLineClearStat(
        name: String,
        count: Int,
        pointsPerClear: Int,
        totalScore: Long
    ): LineClearStat {
        // The subtotal is what this row contributed, count times per-unit points.
        val subtotal = count * pointsPerClear
        // Truncated share of totalScore: 300 of 1200 gives 25.0, stored as 25. A zero or negative
        // total yields 0 instead of dividing by zero. Because of truncation, the rows' shares need
        // not add up to 100.
        val pct = if (totalScore > 0) (subtotal * 100.0 / totalScore).toInt() else 0
        return LineClearStat(name, count, pointsPerClear, subtotal, pct)
    }
    
    /**
     * Creates a combo statistic with score calculation.
     */
    private fun createComboStat(
        name: String,
        count: Int,
        pointsPerCombo: Int,
        totalScore: Long
    ): ComboStat {
        // Same arithmetic as createLineClearStat, only returning a ComboStat.
        val subtotal = count * pointsPerCombo
        val pct = if (totalScore > 0) (subtotal * 100.0 / totalScore).toInt() else 0
        return ComboStat(name, count, pointsPerCombo, subtotal, pct)
    }

    /**
     * The when is used as an expression with no else branch, so a new FigureType value will not
     * compile until it gets a name here. NOT_SET maps to an empty string.
     */
    fun getLocalizedFigureName(figureType: FigureType, msgs: Messages): String {
        return when (figureType) {
            FigureType.HERO -> msgs.figureHero
            FigureType.SMASHBOY -> msgs.figureSmashboy
            FigureType.TEEWEE -> msgs.figureTeewee
            FigureType.ORANGE_RICKY -> msgs.figureOrangeRicky
            FigureType.BLUE_RICKY -> msgs.figureBlueRicky
            FigureType.CLEVELAND_Z -> msgs.figureClevelandZ
            FigureType.RHODE_ISLAND_Z -> msgs.figureRhodeIslandZ
            FigureType.A_HERO -> msgs.figureAHero
            FigureType.A_PLUS -> msgs.figureAPlus
            FigureType.A_T -> msgs.figureAT
            FigureType.A_GATE -> msgs.figureAGate
            FigureType.A_WEGA -> msgs.figureAWega
            FigureType.A_Z -> msgs.figureAZ
            FigureType.A_Z_2 -> msgs.figureAZ2
            FigureType.A_ZU -> msgs.figureAZU
            FigureType.A_ZU_2 -> msgs.figureAZU2
            FigureType.NOT_SET -> ""
        }
    }

}
