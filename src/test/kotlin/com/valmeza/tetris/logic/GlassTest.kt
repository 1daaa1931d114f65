package com.valmeza.tetris.logic

import com.valmeza.tetris.logic.dto.CrackResult
import com.valmeza.tetris.logic.dto.MoveFigureResult
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.logic.figure.FigureType.HERO
import com.valmeza.tetris.logic.figure.FigureType.SMASHBOY
import com.valmeza.tetris.logic.figure.FigureType.TEEWEE
import com.valmeza.tetris.logic.figure.provider.FigureProvider
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.statistics.StatisticsRenderer
import com.valmeza.tetris.ui.states.TetrisGameStateBase.Companion.MOVE_DOWN
import com.valmeza.tetris.ui.states.TetrisGameStateBase.Companion.MOVE_LEFT
import com.valmeza.tetris.ui.states.TetrisGameStateBase.Companion.MOVE_RIGHT
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The glass with the real shapes and score manager, fed a fixed figure order. Row 0 is the bottom.
 */
class GlassTest {

    /** Gives the listed figures at the top of the glass, then smashboys. */
    private fun glass(startingLevel: Int, vararg types: FigureType): Glass {
        val order = ArrayDeque(types.toList())
        val provider = object : FigureProvider {
            override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) =
                callback(List(count) { FigureState(order.removeFirstOrNull() ?: SMASHBOY, 0, Coo(4, 20)) })
        }
        return Glass(11, 20, startingLevel, DefGlassSizes.loadFigures(false), figureProvider = provider)
            .apply { startTime = System.currentTimeMillis(); nextFigure() }
    }

    private fun Glass.fill(rows: IntRange, xs: Iterable<Int>, lockTime: Long = System.currentTimeMillis()) {
        for (y in rows) for (x in xs) currentStack[y][x] = GlassCell(TEEWEE, lockTime)
    }

    private fun Glass.move(offset: Coo, times: Int) = repeat(times) { moveGlassFigure(offset) }

    private fun Glass.earned() = currentScore - timescore()

    private fun Glass.filled() =
        (0 until height).flatMap { y -> (0 until width).filter { !currentStack[y][it].isEmpty() }.map { Coo(it, y) } }.toSet()

    @Test
    fun figuresMoveRotateAndDropFullRowsClearAndScoreWithCombosUntilTopOut() {
        val glass = glass(2, SMASHBOY, HERO, TEEWEE, SMASHBOY)

        // A single: the smashboy slides to the left wall and falls step by step.
        glass.fill(0..0, 2..10)
        glass.move(MOVE_LEFT, 5)
        assertEquals(0, glass.figure.position.x, "the wall stops it")
        var result: MoveFigureResult
        do result = glass.moveGlassFigure(MOVE_DOWN) while (result == MoveFigureResult.MOVING)
        assertEquals(MoveFigureResult.SHRINKING, result)
        assertEquals(setOf(Coo(0, 0), Coo(1, 0)), glass.filled(), "the row above comes down")
        assertEquals(10L + 100, glass.earned())
        glass.nextFigure()

        // Four lines in a row after it: a combo, paid by the smallest clear in it.
        glass.fill(0..3, 0..9)
        glass.rotateFigure()
        glass.move(MOVE_RIGHT, 5)
        assertEquals(8, glass.figure.position.x, "upright hero in the last column")
        glass.rotateFigure()
        assertEquals(Coo(7, 20), glass.figure.position, "lying at the wall it is pushed left")
        glass.rotateFigure()
        glass.move(MOVE_RIGHT, 1)
        assertEquals(MoveFigureResult.SHRINKING, glass.moveGlassFigureDownHard())
        assertEquals(emptySet<Coo>(), glass.filled())
        assertEquals(110L + 10 + 800 + 100, glass.earned())
        assertEquals(100L, glass.lastComboBonus)
        glass.nextFigure()

        // A figure that clears nothing ends the combo.
        assertEquals(MoveFigureResult.FITTED, glass.moveGlassFigureDownHard())
        glass.nextFigure()
        glass.fill(0..0, listOf(0, 1, 2, 3, 7, 8))
        glass.move(MOVE_RIGHT, 6)
        assertEquals(MoveFigureResult.SHRINKING, glass.moveGlassFigureDownHard())
        assertEquals(0L, glass.lastComboBonus)
        val earned = 1020L + 10 + 10 + 100
        assertEquals(earned, glass.earned())
        glass.nextFigure()

        // Two points a second of play.
        glass.startTime = System.currentTimeMillis() - 30_500
        assertEquals(earned + 60, glass.currentScore)

        // The statistics window reads what the glass counted.
        val stats = glass.statistics
        assertEquals(mapOf(SMASHBOY to 2, HERO to 1, TEEWEE to 1), stats.figureCounts)
        assertEquals(listOf(2, 0, 0, 1), listOf(stats.oneLineClears, stats.twoLineClears, stats.threeLineClears, stats.fourLineClears))
        val shown = StatisticsRenderer.render(stats, glass.currentScore, Messages(), false)
        assertEquals(earned, (shown.lineClearStats + shown.figuresSummary).sumOf { it.subtotal } +
                shown.comboStats.sumOf { it.subtotal }.toLong(), "the scores tab adds up to the points earned")

        // Faster by level: the start level plus a level a minute.
        assertEquals(3, glass.timing.getLevel(90_000))
        assertEquals(13, glass.timing.getLevel(12 * 60_000), "past the last step too")
        assertEquals(listOf(1000L, 900, 810, 729), (0..3).map { glass.timing.levels[it]!!.tickTime })

        // A figure that lands sticking out of the top ends the game.
        glass.fill(0..19, 4..7)
        assertEquals(MoveFigureResult.OVER, glass.moveGlassFigureDownHard())
        assertTrue(glass.isFinished())
    }

    @Test
    fun fadedCellsCrackThenBreakAndClearedCracksPayABonus() {
        val glass = glass(0, HERO)
        val now = System.currentTimeMillis()
        glass.fill(0..0, 1..10)
        glass.fill(0..0, 5..5, now - GlassCell.FADED_THRESHOLD_MS - 1000)
        assertTrue(glass.currentStack[0][5].isFaded())
        assertFalse(glass.currentStack[0][6].isFaded())

        // A faded cell cracks once 15 s have passed since the last crack.
        assertEquals(CrackResult.NOTHING, glass.updateCrackLogic())
        assertEquals(CrackResult.NOTHING, glass.updateCrackLogic())
        glass.lastCrackTime -= GlassCell.CRACK_INTERVAL_MS
        assertEquals(CrackResult.CRACK, glass.updateCrackLogic())
        assertTrue(glass.currentStack[0][5].isCracked)
        assertEquals(CrackResult.NOTHING, glass.updateCrackLogic())

        // Clearing the row pays 50 for the cracked cell.
        glass.rotateFigure()
        glass.move(MOVE_LEFT, 6)
        assertEquals(MoveFigureResult.SHRINKING, glass.moveGlassFigureDownHard())
        assertEquals(10L + 50 + 100, glass.earned())
        assertEquals(1, glass.statistics.crackedCellsCleared)

        // A cracked cell picked again breaks and leaves its place empty.
        glass.fill(0..0, 0..0, now - GlassCell.FADED_THRESHOLD_MS)
        assertEquals(CrackResult.CRACK, glass.crackRandomFadedCell())
        assertEquals(CrackResult.BROKE, glass.crackRandomFadedCell())
        assertEquals(setOf(Coo(0, 1), Coo(0, 2)), glass.filled())
    }
}
