/*
 * Builds one randomly chosen birthday object (cake, gift or balloon) as flat colored geometry
 * attached to the given node. render chooses the kind, and each builder picks palette colors and
 * lays out shapes within about ±1 in x and y. All shapes end in quad, which takes a unit Quad mesh
 * and replaces its vertex positions. Triangles are quads with a repeated vertex. Rising z values
 * separate overlapping layers.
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

/**
 * Procedurally-generates 2D vector representations of birthday-themed objects.
 * Each object type is built from a combination of colored quads, triangles,
 * and thick lines defined in 3D coordinates, creating flat vector art shapes.
 *
 * Available object types:
 *  - Cake: stacked layers with frosting drips and candles
 *  - Gift: wrapped box with ribbon bow
 *  - Balloon: inflated balloon with string
 */
class BirthdayRenderer(
    random: Random,
    private val assetManager: AssetManager
) : FloatingObjectRenderer(random) {

    /**
     * Chooses one of three kinds with random.nextInt(3) and draws only that one. Every geometry
     * built below is attached directly to node as a sibling, with no sub-nodes.
     */
    override fun render(node: Node) {
        val objectType = random.nextInt(3)
        when (objectType) {
            0 -> renderCake(node)
            1 -> renderGift(node)
            else -> renderBalloon(node)
        }
    }

    override fun getDisplayName(): String = "Birthday"

    // ── Cake ───────────────────────────────────────────────────────────────

    private fun renderCake(node: Node) {
        // Layout from bottom to top: plate at y −0.55..−0.47, bottom layer −0.48..0.02, top layer
        // 0.02..0.42 and candles 0.45..0.67. z climbs from 0 to 0.06 so each later piece sits in
        // front of what it overlaps.
        val baseColor = pick(CAKE_BASE_COLORS)
        val topColor = pick(CAKE_TOP_COLORS)

        val base = material(baseColor)
        val top = material(topColor)
        val plate = material(ColorRGBA(0.85f, 0.85f, 0.85f, 1f))

        // Plate under the cake
        rect(node, plate, -0.75f, -0.55f, 1.5f, 0.08f, 0f)

        // Cake bottom layer
        rect(node, base, -0.6f, -0.48f, 1.2f, 0.5f, 0.01f)

        // Frosting drips on bottom
        val dripColor = pick(CAKE_DRIP_COLORS)
        // Both drip rows share dripColor but each gets its own Material. Six drips over a width of
        // 1.2 are 0.2 wide each, so the first spans x −0.6..−0.4 with its tip at (−0.5, −0.06).
        drips(node, material(dripColor), -0.6f, 0.02f, 1.2f, 0.08f, 6, 0.015f)

        // Cake top layer
        rect(node, top, -0.35f, 0.02f, 0.7f, 0.4f, 0.02f)

        // Frosting on top
        drips(node, material(dripColor), -0.35f, 0.42f, 0.7f, 0.06f, 4, 0.025f)

        // Candles
        val candleColors = listOf(
            ColorRGBA(0.95f, 0.2f, 0.2f, 1f),
            ColorRGBA(0.2f, 0.5f, 0.95f, 1f),
            ColorRGBA(0.95f, 0.85f, 0.2f, 1f)
        )
        // Candle centres fall at x = −0.2, 0 and 0.2. candleColors[i] gives each candle its color,
        // so the loop count must not exceed that list's size.
        for (i in 0 until 3) {
            val cx = -0.2f + i * 0.2f
            val candleBottom = 0.45f
            // The candle top is 0.67, the wick spans 0.67..0.71 and the flame starts at 0.71.
            val candleTop = 0.45f + 0.22f

            val candle = material(candleColors[i])
            val wick = material(ColorRGBA(0.1f, 0.1f, 0.1f, 1f))

            // Candle body
            rect(node, candle, cx - 0.025f, candleBottom, 0.05f, 0.22f, 0.03f)

            // Wick
            rect(node, wick, cx - 0.005f, candleTop, 0.01f, 0.04f, 0.04f)

            // Flame
            flame(node, cx, candleTop + 0.04f, 0.05f)
        }
    }

    /**
     * Draws two stacked triangles. The outer one has a base of 2·width and a height of 2.5·width.
     * With width 0.05 it spans cx ± 0.05 up to baseY + 0.125. The inner one spans cx ± 0.0275 from
     * baseY + 0.015 to baseY + 0.09, at a higher z.
     */
    private fun flame(node: Node, cx: Float, baseY: Float, width: Float) {
        val outer = material(ColorRGBA(1.0f, 0.55f, 0.1f, 1f))
        val inner = material(ColorRGBA(1.0f, 0.95f, 0.4f, 1f))

        // Outer flame
        val flameHeight = width * 2.5f
        triangle(
            node, outer,
            Vector3f(cx - width, baseY, 0.05f),
            Vector3f(cx + width, baseY, 0.05f),
            Vector3f(cx, baseY + flameHeight, 0.05f)
        )

        // Inner flame
        triangle(
            node, inner,
            Vector3f(cx - width * 0.55f, baseY + width * 0.3f, 0.06f),
            Vector3f(cx + width * 0.55f, baseY + width * 0.3f, 0.06f),
            Vector3f(cx, baseY + width * 1.8f, 0.06f)
        )
    }

    // ── Gift ───────────────────────────────────────────────────────────────

    private fun renderGift(node: Node) {
        // The box is a 0.9 square centred on the origin, so its top edge at y 0.45 is where the
        // bow is anchored.
        val boxColor = pick(GIFT_BOX_COLORS)
        val ribbonColor = pick(GIFT_RIBBON_COLORS)

        val box = material(boxColor)
        val ribbon = material(ribbonColor)

        val size = 0.9f
        val half = size / 2f

        // Gift box body
        rect(node, box, -half, -half, size, size, 0f)

        // Vertical ribbon
        val ribbonWidth = 0.14f
        // The two ribbon strips cross at the centre. At z 0.01 they cover the box at z 0.
        rect(node, ribbon, -ribbonWidth / 2f, -half, ribbonWidth, size, 0.01f)

        // Horizontal ribbon
        rect(node, ribbon, -half, -ribbonWidth / 2f, size, ribbonWidth, 0.01f)

        // Bow - left lobe: the right lobe mirrored, a negative width with the opposite angle
        bowLobe(node, ribbon, -0.02f, 0.45f, -0.2f, 0.22f, FastMath.QUARTER_PI)
        // Bow - right lobe
        bowLobe(node, ribbon, 0.02f, 0.45f, 0.2f, 0.22f, -FastMath.QUARTER_PI)
        // Bow center knot
        rect(node, ribbon, -0.06f, 0.41f, 0.12f, 0.12f, 0.03f)
        // Bow left tail
        trapezoid(node, ribbon, -0.03f, 0.41f, -0.16f, 0.2f, 0.04f, 0.02f)
        // Bow right tail
        trapezoid(node, ribbon, 0.03f, 0.41f, 0.16f, 0.2f, 0.04f, 0.02f)
    }

    /**
     * Fans triangles from (cx, cy) to 11 points on a curve over t in 0..π, rotated by angle. At t
     * = 0 and t = π both offsets are zero, so the curve starts and ends at the centre. At t = π/2
     * the offset is (width, height). For the right lobe, (0.2, 0.22) rotated by −π/4 lands near
     * (0.317, 0.464); the left lobe's (−0.2, 0.22) rotated by π/4 lands near (−0.317, 0.464).
     */
    private fun bowLobe(node: Node, material: Material, cx: Float, cy: Float, width: Float, height: Float, angle: Float) {
        val segments = 10
        val points = (0..segments).map { i ->
            val t = i.toFloat() / segments * FastMath.PI
            val rx = width * FastMath.sin(t)
            // The factor 0.5 + 0.5·sin t shrinks the height offset to about half near the ends and
            // leaves it full at the middle.
            val ry = height * FastMath.sin(t) * (0.5f + 0.5f * FastMath.sin(t))
            // Rotates (rx, ry) about the centre by angle with the standard 2D rotation.
            val fx = cx + rx * FastMath.cos(angle) - ry * FastMath.sin(angle)
            val fy = cy + rx * FastMath.sin(angle) + ry * FastMath.cos(angle)
            Vector3f(fx, fy, 0.02f)
        }
        val center = Vector3f(cx, cy, 0.02f)
        // A negative width reverses the triangles' winding, which still shows because quad turns
        // face culling off.
        for (i in 0 until points.size - 1) {
            triangle(node, material, center, points[i], points[i + 1])
        }
    }

    /**
     * Builds a strip from a start edge of fixed half-width 0.02 at (x1, y1) to an edge of
     * half-width endHalfWidth at (x2, y2). The vertices go around the outline in order. The bow
     * tails run from (±0.03, 0.41) down to (±0.16, 0.2), widening from 0.04 to 0.08.
     */
    private fun trapezoid(node: Node, material: Material, x1: Float, y1: Float, x2: Float, y2: Float, endHalfWidth: Float, z: Float) {
        quad(
            node, material,
            Vector3f(x1 - 0.02f, y1, z),
            Vector3f(x1 + 0.02f, y1, z),
            Vector3f(x2 + endHalfWidth, y2, z),
            Vector3f(x2 - endHalfWidth, y2, z)
        )
    }

    // ── Balloon ────────────────────────────────────────────────────────────

    private fun renderBalloon(node: Node) {
        val color = pick(BALLOON_COLORS)

        val body = material(color)
        val highlight = material(ColorRGBA(1f, 1f, 1f, 1f))
        val string = material(ColorRGBA(0.3f, 0.3f, 0.3f, 1f))

        // Twenty segments give 21 outline points. The last one (t = 2π) repeats the first, which
        // closes the fan.
        val segments = 20
        val centerX = 0f
        val centerY = 0.3f
        val radiusX = 0.35f
        val radiusY = 0.5f

        // Create balloon body (ellipse with slight bottom stretch)
        val points = mutableListOf<Vector3f>()
        for (i in 0..segments) {
            val t = i.toFloat() / segments * FastMath.TWO_PI
            // Only points with sin t below −0.85 are stretched by 1.15. With 18° steps those are i
            // = 14, 15 and 16. The lowest point (i = 15) drops from y −0.2 to −0.275, into the
            // knot at −0.22..−0.28.
            val ny = if (FastMath.sin(t) < -0.85f) 1.15f else 1f
            val x = centerX + radiusX * FastMath.cos(t)
            val y = centerY + radiusY * ny * FastMath.sin(t)
            points.add(Vector3f(x, y, 0f))
        }

        val center = Vector3f(centerX, centerY, 0f)
        for (i in 0 until points.size - 1) {
            triangle(node, body, center, points[i], points[i + 1])
        }

        // Highlight
        val hlCenter = Vector3f(centerX - 0.12f, centerY + 0.2f, 0.01f)
        // Draws a white ellipse with radii 0.07 by 0.1, centred at (−0.12, 0.5) and set at z 0.01
        // over the body. Nine points give 8 triangles.
        val hlPoints = (0..8).map { i ->
            val t = i.toFloat() / 8f * FastMath.TWO_PI
            Vector3f(
                hlCenter.x + 0.07f * FastMath.cos(t),
                hlCenter.y + 0.1f * FastMath.sin(t),
                0.01f
            )
        }
        for (i in 0 until hlPoints.size - 1) {
            triangle(node, highlight, hlCenter, hlPoints[i], hlPoints[i + 1])
        }

        // Knot of the balloon
        triangle(
            node, body,
            Vector3f(-0.04f, -0.22f, 0f),
            Vector3f(0.04f, -0.22f, 0f),
            Vector3f(0f, -0.28f, 0f)
        )

        // String (wavy line)
        val stringSegments = 12
        // The string starts at the knot's tip (0, −0.28).
        val stringTop = -0.28f
        val stringBottom = -0.95f
        for (i in 0 until stringSegments) {
            val t1 = i.toFloat() / stringSegments
            val t2 = (i + 1).toFloat() / stringSegments
            val y1 = stringTop + (stringBottom - stringTop) * t1
            val y2 = stringTop + (stringBottom - stringTop) * t2
            // x = 0.04·sin(3πt) makes one and a half waves. It starts and ends at x = 0 and swings
            // to 0.04 at t = 1/6.
            val x1 = 0.04f * FastMath.sin(t1 * FastMath.PI * 3)
            val x2 = 0.04f * FastMath.sin(t2 * FastMath.PI * 3)
            // Each piece is a separate 0.012-wide quad. Neighbouring pieces share centre endpoints
            // but not corner vertices.
            thickLine(node, string, x1, y1, x2, y2, 0.012f)
        }
    }

    // ── Shared drawing primitives ──────────────────────────────────────────

    private fun pick(options: List<ColorRGBA>): ColorRGBA = options[random.nextInt(options.size)]

    /**
     * Returns a new unshaded Material with a flat Color on each call, so no two calls share a
     * Material, even for the same color. quad later changes the render state of the Material it
     * receives.
     */
    private fun material(color: ColorRGBA): Material {
        val m = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        m.setColor("Color", color)
        return m
    }

    /**
     * (x, y) is the bottom-left corner, and the corners go counter-clockwise around the rectangle.
     */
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
     * Splits width w into count equal triangles whose bases lie on y and whose tips hang depth
     * below each midpoint. With count 0 the loop never runs and nothing is drawn.
     */
    private fun drips(node: Node, material: Material, x: Float, y: Float, w: Float, depth: Float, count: Int, z: Float) {
        val dripW = w / count
        for (i in 0 until count) {
            val bx = x + i * dripW
            triangle(
                node, material,
                Vector3f(bx, y, z),
                Vector3f(bx + dripW, y, z),
                Vector3f(bx + dripW / 2f, y - depth, z)
            )
        }
    }

    /**
     * Offsets both ends of the segment along its normal by half the width. (nx, ny) is (−dy,
     * dx)/len scaled by width/2. len must be non-zero, because equal endpoints divide by zero. The
     * result is always at z 0.
     */
    private fun thickLine(node: Node, material: Material, x1: Float, y1: Float, x2: Float, y2: Float, width: Float) {
        val dx = x2 - x1
        val dy = y2 - y1
        val len = FastMath.sqrt(dx * dx + dy * dy)
        val nx = -dy / len * width / 2f
        val ny = dx / len * width / 2f

        quad(
            node, material,
            Vector3f(x1 + nx, y1 + ny, 0f),
            Vector3f(x1 - nx, y1 - ny, 0f),
            Vector3f(x2 - nx, y2 - ny, 0f),
            Vector3f(x2 + nx, y2 + ny, 0f)
        )
    }

    /**
     * Passes p3 twice. The unit Quad's index triangles 0-1-2 and 0-2-3 then become p1-p2-p3 plus a
     * zero-area p1-p3-p3.
     */
    private fun triangle(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f) {
        quad(node, material, p1, p2, p3, p3)
    }

    /**
     * Keeps the unit Quad's index buffer and overwrites only its Position buffer with the given
     * points. The points must therefore go around the outline in order so triangles 0-1-2 and
     * 0-2-3 fill it. Face culling is switched off so either winding shows, and CullHint.Never
     * exempts the geometry from frustum culling.
     */
    private fun quad(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f, p4: Vector3f) {
        val geom = Geometry("quad", Quad(1f, 1f))
        geom.cullHint = Spatial.CullHint.Never
        geom.material = material
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        geom.mesh.setBuffer(VertexBuffer.Type.Position, 3, floatArrayOf(
            p1.x, p1.y, p1.z,
            p2.x, p2.y, p2.z,
            p3.x, p3.y, p3.z,
            p4.x, p4.y, p4.z
        ))
        node.attachChild(geom)
    }

    /**
     * Holds the palettes that pick() draws from uniformly. Every color is fully opaque. Each list
     * must stay non-empty, because Random.nextInt rejects a bound of zero.
     */
    companion object {
        private val CAKE_BASE_COLORS = listOf(
            ColorRGBA(0.95f, 0.75f, 0.85f, 1f),
            ColorRGBA(0.85f, 0.65f, 0.45f, 1f),
            ColorRGBA(0.75f, 0.55f, 0.35f, 1f)
        )

        private val CAKE_TOP_COLORS = listOf(
            ColorRGBA(0.98f, 0.95f, 0.9f, 1f),
            ColorRGBA(0.95f, 0.85f, 0.65f, 1f),
            ColorRGBA(0.9f, 0.7f, 0.75f, 1f)
        )

        private val CAKE_DRIP_COLORS = listOf(
            ColorRGBA(0.98f, 0.95f, 0.9f, 1f),
            ColorRGBA(0.7f, 0.3f, 0.3f, 1f),
            ColorRGBA(0.5f, 0.3f, 0.15f, 1f)
        )

        private val GIFT_BOX_COLORS = listOf(
            ColorRGBA(0.85f, 0.15f, 0.2f, 1f),
            ColorRGBA(0.15f, 0.4f, 0.85f, 1f),
            ColorRGBA(0.25f, 0.7f, 0.3f, 1f),
            ColorRGBA(0.55f, 0.25f, 0.75f, 1f),
            ColorRGBA(0.95f, 0.65f, 0.2f, 1f)
        )

        private val GIFT_RIBBON_COLORS = listOf(
            ColorRGBA(0.95f, 0.85f, 0.2f, 1f),
            ColorRGBA(0.95f, 0.95f, 0.95f, 1f),
            ColorRGBA(0.95f, 0.2f, 0.6f, 1f)
        )

        private val BALLOON_COLORS = listOf(
            ColorRGBA(0.95f, 0.2f, 0.3f, 1f),
            ColorRGBA(0.2f, 0.55f, 0.95f, 1f),
            ColorRGBA(0.3f, 0.75f, 0.35f, 1f),
            ColorRGBA(0.95f, 0.8f, 0.2f, 1f),
            ColorRGBA(0.75f, 0.3f, 0.85f, 1f)
        )
    }
}
