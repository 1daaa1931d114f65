package com.valmeza.tetris.ui.states

import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.BIRTHDAY
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.HEARTS
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.SNOWFLAKES
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.TETRIS_FIGURES
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.LocalDate

class TetrisFloatingFiguresStateTest {

    @Test
    fun theAutomaticThemeFollowsTheDateAndTheHigherPriorityWins() {
        fun on(month: Int, day: Int) = TetrisFloatingFiguresState.getObjectTypeByDate(LocalDate.of(2025, month, day))
        assertEquals(TETRIS_FIGURES, on(3, 1))
        assertEquals(SNOWFLAKES, on(1, 5), "a range across the new year")
        assertEquals(HEARTS, on(2, 13), "over the olympics")
        assertEquals(BIRTHDAY, on(1, 7), "over the snowflakes")
    }
}
