/*
 * Tests two things: which theme getObjectTypeByDate picks for a date, and the shapes two renderers
 * draw, read back from the vertex positions of the quads they attach to a Node. Each renderer gets
 * a Random whose nextInt is fixed, so its drawing is repeatable and the test chooses which kind of
 * object it draws.
 */
package com.valmeza.tetris.ui.states

import com.jme3.asset.DesktopAssetManager
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.VertexBuffer
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.BIRTHDAY
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.HEARTS
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.SNOWFLAKES
import com.valmeza.tetris.ui.states.TetrisFloatingFiguresState.FloatingObjectType.TETRIS_FIGURES
import com.valmeza.tetris.ui.states.renderers.BirthdayRenderer
import com.valmeza.tetris.ui.states.renderers.ChessRenderer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.util.Random

class TetrisFloatingFiguresStateTest {

    @Test
    fun theAutomaticThemeFollowsTheDateAndTheHigherPriorityWins() {
        fun on(month: Int, day: Int) = TetrisFloatingFiguresState.getObjectTypeByDate(LocalDate.of(2025, month, day))
        assertEquals(TETRIS_FIGURES, on(3, 1))
        // 5 January falls in the snowflake range only if a range that runs past 31 December into
        // January is handled.
        assertEquals(SNOWFLAKES, on(1, 5), "a range across the new year")
        // 13 February and 7 January each fall in two themes' ranges, and the assertions expect the
        // higher-priority type to win.
        assertEquals(HEARTS, on(2, 13), "over the olympics")
        assertEquals(BIRTHDAY, on(1, 7), "over the snowflakes")
    }

    /** A random that picks the choice among a renderer's kinds of object, and the first of anything else. */
    private fun picking(kinds: Int, choice: Int) = object : Random() {
        // Any other bound gets 0, so the renderer takes the first option of every other choice; a
        // call that happens to use the same bound for something else also gets choice.
        override fun nextInt(bound: Int) = if (bound == kinds) choice else 0
    }

    /** The corners of each quad a renderer drew, in its Quad's order. */
    private fun Node.quads() = children.map { (it as Geometry).mesh.getFloatBuffer(VertexBuffer.Type.Position) }
        .map { b -> List(4) { Vector3f(b[it * 3], b[it * 3 + 1], b[it * 3 + 2]) } }

    @Test
    fun theGiftsBowIsSymmetricAndTheKnightsBodyStaysInsideItsOutline() {
        // The true argument loads the platform's default asset config, so the renderers can load
        // their materials without a running application.
        val assets = DesktopAssetManager(true)
        val gift = Node().also { BirthdayRenderer(picking(3, 1), assets).render(it) }.quads().flatten()
        // Symmetry is checked corner by corner, not quad by quad: (0.3, 0.5, 0.1) passes only if
        // some corner lies within 1e-5 of (-0.3, 0.5, 0.1).
        for (p in gift) assertTrue(gift.any { it.distance(Vector3f(-p.x, p.y, p.z)) < 1e-5f }, "the gift's mirror image has $p")

        // The body is filled at depth 0; each quad draws its corners (0, 1, 2) and (0, 2, 3).
        val body = Node().also { ChessRenderer(picking(5, 2), assets).render(it) }.quads().filter { q -> q.all { it.z == 0f } }
            .flatMap { q -> listOf(listOf(q[0], q[1], q[2]), listOf(q[0], q[2], q[3])) }
        // A point is filled if it lies strictly inside some triangle: all three cross products of
        // a side with the point share one sign, so either winding counts, and a point on an edge
        // counts as outside.
        fun filled(x: Float, y: Float) = body.any { (a, b, c) ->
            val sides = listOf(a to b, b to c, c to a).map { (u, v) -> (v.x - u.x) * (y - u.y) - (v.y - u.y) * (x - u.x) }
            sides.all { it > 0 } || sides.all { it < 0 }
        }
        // These probe points hold only for the piece that picking(5, 2) selects, at the size and
        // position the renderer draws it.
        assertTrue(filled(0f, 0.3f), "the head")
        assertFalse(filled(0.2f, 0.05f), "under the jaw")
        assertFalse(filled(-0.2f, 0.2f), "behind the neck")
    }
}
