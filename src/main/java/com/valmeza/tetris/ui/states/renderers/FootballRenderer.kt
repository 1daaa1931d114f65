/*
 * Draws one of three flat football figures (a ball, a trophy or a shield) into the given node,
 * picking one at random on each render call from the random source the class shares with
 * FloatingObjectRenderer. Every shape ends up in quad, which takes a fresh 1×1 Quad mesh and
 * replaces its four vertex positions, so triangles, discs, rings, stars and thick lines are all
 * built from four-point pieces. Layering comes from small z offsets, with later and higher-z
 * pieces drawn over the base. Each figure creates its own Unshaded materials, so colors never
 * carry over between calls.
 */
package com.valmeza.tetris.ui.states.renderers

import com.jme3.asset.AssetManager
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.ColorRGBA
import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.VertexBuffer
import com.jme3.scene.shape.Quad
import java.util.Random

class FootballRenderer(
    random: Random,
    private val assetManager: AssetManager
) : FloatingObjectRenderer(random) {

    companion object {
        // A few "team" identities to pick from for the shield's field colors.
        private val SHIELD_COLORS = listOf(
            ColorRGBA(0.15f, 0.35f, 0.85f, 1f), // blue
            ColorRGBA(0.85f, 0.15f, 0.20f, 1f), // red
            ColorRGBA(0.20f, 0.55f, 0.30f, 1f), // green
            ColorRGBA(0.45f, 0.20f, 0.75f, 1f), // purple
            ColorRGBA(0.15f, 0.15f, 0.20f, 1f)  // black
        )
        private val SHIELD_ACCENT_COLORS = listOf(
            ColorRGBA(0.95f, 0.85f, 0.20f, 1f), // gold
            ColorRGBA(0.97f, 0.97f, 0.97f, 1f), // white
            ColorRGBA(0.85f, 0.45f, 0.10f, 1f)  // orange
        )
    }

    override fun getDisplayName() = "Football"

    override fun render(node: Node) {
        // nextInt(3) returns 0, 1 or 2 with equal chance, so the else branch is reached only by 2
        // and each figure appears about a third of the time.
        when (random.nextInt(3)) {
            0 -> renderBall(node)
            1 -> renderTrophy(node)
            else -> renderShield(node)
        }
    }

    // ── Ball: white disc, black pentagon, 5 dark dots near the rim ──────────

    private fun renderBall(node: Node) {
        val white = material(ColorRGBA(0.97f, 0.97f, 0.97f, 1f))
        val black = material(ColorRGBA(0.08f, 0.08f, 0.08f, 1f))
        val outline = material(ColorRGBA(0.20f, 0.20f, 0.20f, 1f))

        // The ball is drawn in layers: the disc at z 0, the rim dots at 0.005, the pentagon at
        // 0.01 and the outline ring at 0.02.
        val radius = 0.7f

        // Base white disc.
        disc(node, white, 0f, 0f, radius, segments = 24, z = 0f)

        // Central black pentagon, filled with a triangle fan.
        val pentR = 0.22f
        val pentPoints = (0 until 5).map { i ->
            val a = i * FastMath.TWO_PI / 5f - FastMath.HALF_PI
            Vector3f(pentR * FastMath.cos(a), pentR * FastMath.sin(a), 0.01f)
        }
        val pentCenter = Vector3f(0f, 0f, 0.01f)
        pentPoints.indices.forEach { i ->
            triangle(node, black, pentCenter, pentPoints[i], pentPoints[(i + 1) % pentPoints.size])
        }

        // Surrounding small black dots (5) near the rim.
        for (i in 0 until 5) {
            // The extra PI/5 (36 degrees) places each dot midway between two pentagon vertices;
            // for i = 0 the angle is −54 degrees, giving about (0.32, −0.45) at distance 0.55.
            val a = i * FastMath.TWO_PI / 5f + FastMath.PI / 5f - FastMath.HALF_PI
            val cx = (radius - 0.15f) * FastMath.cos(a)
            val cy = (radius - 0.15f) * FastMath.sin(a)
            // With the centers at 0.55 from the middle and a radius of 0.12, each dot reaches out
            // to 0.67 and stays inside the 0.7 disc.
            val dotR = 0.12f
            disc(node, black, cx, cy, dotR, segments = 12, z = 0.005f)
        }

        // Outline ring.
        ring(node, outline, 0f, 0f, radius, thickness = 0.025f, segments = 32, z = 0.02f)
    }

    // ── Trophy: goblet with two handles and a base ──────────────────────────

    private fun renderTrophy(node: Node) {
        val gold = material(ColorRGBA(1f, 0.84f, 0.20f, 1f))
        val goldDark = material(ColorRGBA(0.78f, 0.60f, 0.15f, 1f))
        val plinth = material(ColorRGBA(0.40f, 0.25f, 0.10f, 1f))

        // Cup body: trapezoid, wider at its lower edge.
        val cupBottom = 0.1f
        // The cup spans y 0.1 to 0.65 and narrows from a half-width of 0.45 at the bottom to 0.38
        // at the top.
        val cupTop = 0.65f
        val cupHalfBottom = 0.45f
        val cupHalfTop = 0.38f
        quad(
            node, gold,
            Vector3f(-cupHalfBottom, cupBottom, 0f),
            Vector3f(cupHalfBottom, cupBottom, 0f),
            Vector3f(cupHalfTop, cupTop, 0f),
            Vector3f(-cupHalfTop, cupTop, 0f)
        )
        // Lip: darker rim at the top.
        val lipH = 0.06f
        // The lip covers x −0.4 to 0.4 and y 0.63 to 0.69, so it sits over the cup's top edge at
        // 0.65.
        rect(node, goldDark, -0.4f, 0.63f, 0.8f, lipH, z = 0.01f)

        // Handles: a two-quad bracket on either side of the cup.
        handle(node, goldDark, -cupHalfBottom, 0.35f, dirSign = -1f)
        // The handles are attached at the cup's bottom half-width, and the dirSign values mirror
        // them outward to the left and right.
        handle(node, goldDark, cupHalfBottom, 0.35f, dirSign = 1f)

        // Stem: rect below the cup.
        rect(node, gold, -0.08f, -0.1f, 0.16f, 0.2f, z = 0f)
        // Collar band across the stem.
        rect(node, goldDark, -0.18f, 0.06f, 0.36f, 0.06f, z = 0.01f)

        // Base: flat block under the stem.
        rect(node, gold, -0.3f, -0.3f, 0.6f, 0.2f, z = 0f)
        // Plinth stripe.
        rect(node, plinth, -0.35f, -0.4f, 0.7f, 0.1f, z = -0.01f)
    }

    /**
     * Builds a chevron pointing in the dirSign direction; for x = 0.45, y = 0.35 and dirSign 1 the
     * outer tip is at (0.67, 0.35) and the inner tip at (0.61, 0.35), which leaves each arm 0.06
     * thick.
     */
    private fun handle(node: Node, material: Material, x: Float, y: Float, dirSign: Float) {
        // Bracket shape: two slanted arms meeting at a point beside the cup.
        val outerH = 0.22f
        val thickness = 0.06f
        val outerTop = Vector3f(x, y + outerH, 0.005f)
        val outerMid = Vector3f(x + dirSign * outerH, y, 0.005f)
        val outerBot = Vector3f(x, y - outerH, 0.005f)
        val innerTop = Vector3f(x, y + outerH - thickness, 0.005f)
        val innerMid = Vector3f(x + dirSign * (outerH - thickness), y, 0.005f)
        val innerBot = Vector3f(x, y - outerH + thickness, 0.005f)

        quad(node, material, outerTop, outerMid, innerMid, innerTop) // upper arm
        quad(node, material, outerMid, outerBot, innerBot, innerMid) // lower arm
    }

    // ── Shield: pointed bottom, colored field with crest ────────────────────

    private fun renderShield(node: Node) {
        // The field color and accent color are picked independently, which gives 5 × 3 = 15
        // possible pairings.
        val fieldColor = pick(SHIELD_COLORS)
        val accentColor = pick(SHIELD_ACCENT_COLORS)

        val outline = material(ColorRGBA(0.15f, 0.15f, 0.15f, 1f))
        val field = material(fieldColor)
        val stripe = material(accentColor)
        val gold = material(ColorRGBA(0.98f, 0.95f, 0.30f, 1f))

        // Shield shape: pentagon with pointed bottom, drawn as polygon fill.
        val shieldPts = listOf(
            Vector3f(-0.45f, 0.55f, 0f),
            Vector3f(0.45f, 0.55f, 0f),
            Vector3f(0.42f, -0.05f, 0f),
            Vector3f(0f, -0.6f, 0f),
            Vector3f(-0.42f, -0.05f, 0f)
        )
        // The fan center (0, 0.05) lies inside this convex pentagon, so the five triangles cover
        // it without overlap.
        val center = Vector3f(0f, 0.05f, 0f)

        // Fill by fanning triangles from the center.
        shieldPts.indices.forEach { i ->
            val p1 = shieldPts[i]
            val p2 = shieldPts[(i + 1) % shieldPts.size]
            triangle(node, field, center, p1, p2)
        }

        // Outline (thick bands between shield points).
        shieldPts.indices.forEach { i ->
            val p1 = shieldPts[i]
            val p2 = shieldPts[(i + 1) % shieldPts.size]
            // Each band is centered on its edge, so 0.02 of its width lies on each side and the
            // outline spills slightly past the field.
            thickLine(node, outline, p1.x, p1.y, p2.x, p2.y, 0.04f)
        }

        // Accent horizontal stripe across the upper part of the shield.
        quad(
            node, stripe,
            Vector3f(-0.45f, 0.25f, 0.01f),
            Vector3f(0.45f, 0.25f, 0.01f),
            Vector3f(0.44f, 0.45f, 0.01f),
            Vector3f(-0.44f, 0.45f, 0.01f)
        )

        // Gold star crest on the stripe.
        starShape(node, gold, 0f, 0.35f, 0.09f, points = 5, z = 0.02f)
    }

    // ── small helpers ────────────────────────────────────────────────────────

    private fun <T> pick(options: List<T>): T = options[random.nextInt(options.size)]

    /**
     * Every call builds a new Material, and quad later turns off face culling on it, which is why
     * each figure makes its own materials instead of sharing them.
     */
    private fun material(color: ColorRGBA) = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
        setColor("Color", color)
    }

    private fun rect(node: Node, material: Material, x: Float, y: Float, w: Float, h: Float, z: Float) {
        quad(
            node, material,
            Vector3f(x, y, z),
            Vector3f(x + w, y, z),
            Vector3f(x + w, y + h, z),
            Vector3f(x, y + h, z)
        )
    }

    /**
     * The segments + 1 points repeat the starting angle at 2π, which closes the fan; 24 segments
     * give 25 points and 24 triangles.
     */
    private fun disc(node: Node, material: Material, cx: Float, cy: Float, r: Float, segments: Int, z: Float) {
        val center = Vector3f(cx, cy, z)
        val pts = (0..segments).map { i ->
            val a = i.toFloat() / segments * FastMath.TWO_PI
            Vector3f(cx + r * FastMath.cos(a), cy + r * FastMath.sin(a), z)
        }
        for (i in 0 until pts.size - 1) {
            triangle(node, material, center, pts[i], pts[i + 1])
        }
    }

    /**
     * With r 0.7 and thickness 0.025, the ring covers radii 0.675 to 0.7 and lies on the disc
     * edge, using one quad per segment.
     */
    private fun ring(node: Node, material: Material, cx: Float, cy: Float, r: Float, thickness: Float, segments: Int, z: Float) {
        val outer = (0..segments).map { i ->
            val a = i.toFloat() / segments * FastMath.TWO_PI
            Vector3f(cx + r * FastMath.cos(a), cy + r * FastMath.sin(a), z)
        }
        val inner = (0..segments).map { i ->
            val a = i.toFloat() / segments * FastMath.TWO_PI
            Vector3f(cx + (r - thickness) * FastMath.cos(a), cy + (r - thickness) * FastMath.sin(a), z)
        }
        for (i in 0 until segments) {
            quad(node, material, inner[i], outer[i], outer[i + 1], inner[i + 1])
        }
    }

    private fun starShape(node: Node, material: Material, cx: Float, cy: Float, outerR: Float, points: Int, z: Float) {
        // The points alternate between outer and inner radii; with 5 points this gives 10 vertices
        // 36 degrees apart, and the −HALF_PI offset puts the first tip straight below the center.
        val innerR = outerR * 0.4f
        val pts = (0 until points * 2).map { i ->
            val r = if (i % 2 == 0) outerR else innerR
            val a = i.toFloat() / (points * 2) * FastMath.TWO_PI - FastMath.HALF_PI
            Vector3f(cx + r * FastMath.cos(a), cy + r * FastMath.sin(a), z)
        }
        val center = Vector3f(cx, cy, z)
        for (i in pts.indices) {
            triangle(node, material, center, pts[i], pts[(i + 1) % pts.size])
        }
    }

    private fun thickLine(node: Node, material: Material, x1: Float, y1: Float, x2: Float, y2: Float, width: Float) {
        val dx = x2 - x1
        val dy = y2 - y1
        // The endpoints must differ, because len is the divisor for the normal.
        val len = FastMath.sqrt(dx * dx + dy * dy)
        // (−dy, dx) is perpendicular to the segment, scaled to half the width; for the edge from
        // (0.45, 0.55) to (0.42, −0.05) the offset is about (0.02, −0.001).
        val nx = -dy / len * width / 2f
        val ny = dx / len * width / 2f
        quad(
            node, material,
            Vector3f(x1 + nx, y1 + ny, 0.01f),
            Vector3f(x1 - nx, y1 - ny, 0.01f),
            Vector3f(x2 - nx, y2 - ny, 0.01f),
            Vector3f(x2 + nx, y2 + ny, 0.01f)
        )
    }

    /** A triangle expressed as a degenerate quad (4th point == 3rd). */
    private fun triangle(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f) {
        // Repeating p3 as the fourth corner gives the quad's second triangle zero area, so only
        // p1, p2 and p3 show.
        quad(node, material, p1, p2, p3, p3)
    }

    private fun quad(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f, p4: Vector3f) {
        // Quad(1f, 1f) supplies the index layout and the other buffers; only its positions are
        // replaced below.
        val geom = Geometry("quad", Quad(1f, 1f))
        // Culling is turned off so that visibility does not depend on the mesh bound, which is not
        // recomputed here after the positions change.
        geom.cullHint = Spatial.CullHint.Never
        geom.material = material
        // The callers pass both clockwise and counterclockwise vertex orders (the mirrored
        // handles, for example), so both faces must be drawn.
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off

        val positions = floatArrayOf(
            p1.x, p1.y, p1.z,
            p2.x, p2.y, p2.z,
            p3.x, p3.y, p3.z,
            p4.x, p4.y, p4.z
        )
        // p1 to p4 take the quad's corner slots in order, so the points must go around the outline
        // rather than across it.
        geom.mesh.setBuffer(VertexBuffer.Type.Position, 3, positions)
        node.attachChild(geom)
    }
}
