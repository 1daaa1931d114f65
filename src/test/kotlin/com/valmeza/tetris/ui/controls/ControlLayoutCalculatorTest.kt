/*
 * Checks, for every ControlSet on one 1024×768 screen with insets of 30 left, 20 right and 40
 * bottom, that calculateLayout gives NONE no buttons and every other set five non-overlapping
 * buttons inside that area, none larger than rotate.
 */
package com.valmeza.tetris.ui.controls

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.hypot

class ControlLayoutCalculatorTest {

    @Test
    fun everySetButNoneLaysFiveSeparateButtonsInsideTheSafeArea() {
        // Kotlin's List has component1 to component5, so a five-element list destructures in order
        // into width, height and the three insets.
        val (width, height, left, right, bottom) = listOf(1024f, 768f, 30f, 20f, 40f)
        for (set in ControlSet.values()) {
            val layout = ControlLayoutCalculator.calculateLayout(set, width, height, left, right, bottom)
            val buttons = with(layout) { listOfNotNull(rotateButton, leftButton, rightButton, downButton, dropButton) }
            if (set == ControlSet.NONE) {
                assertEquals(emptyList<ButtonPosition>(), buttons)
                continue
            }
            assertEquals(5, buttons.size, "$set")
            for (b in buttons) {
                assertTrue(b.x - b.radius >= left && b.x + b.radius <= width - right, "$set: $b within the width")
                // Only the bottom inset bounds small y values and the top limit is the full
                // height, so the test takes y as growing up from the bottom edge.
                assertTrue(b.y - b.radius >= bottom && b.y + b.radius <= height, "$set: $b within the height")
                for (o in buttons) {
                    // Two circles are apart when the distance between their centres exceeds the
                    // sum of their radii; the strict > fails buttons that only touch, and !==
                    // skips a button only when it is the same object.
                    if (o !== b) assertTrue(hypot(o.x - b.x, o.y - b.y) > o.radius + b.radius, "$set: $b and $o apart")
                }
            }
            // The !! cannot fail here, because NONE was skipped above and five non-null buttons
            // were just counted.
            assertTrue(buttons.all { it.radius <= layout.rotateButton!!.radius }, "$set: rotate is the largest")
        }
    }
}
