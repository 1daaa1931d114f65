/*
 * Draws one randomly chosen chess piece into a jME scene node as flat, unshaded 2D geometry laid
 * out in the x/y plane. render picks a light or dark color scheme, with the outline always in the
 * opposite color, builds two materials and hands them to one piece method. Each piece method draws
 * the shared three-slab base, then filled body shapes at z 0, then outlines at outlineZ. Every
 * shape, whether a rectangle, disc, ring, thick line or triangle, ends in quad, which attaches a
 * new Geometry to the node, so each render call only adds children.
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
 * The random generator is passed to the base class, which exposes it as the protected random
 * field. assetManager is needed only to load the material definition for each material this class
 * builds.
 */
class ChessRenderer(
    random: Random,
    private val assetManager: AssetManager
) : FloatingObjectRenderer(random) {

    /**
     * The fills sit at z 0, and the base plate at -0.005, so this slightly larger z keeps the
     * outline layer from sharing a depth with the body shapes.
     */
    private val outlineZ = 0.02f
    /**
     * The base slabs are 0.10 + 0.06 + 0.09 = 0.25 tall, so they end at -0.45, which is where
     * every piece's body or stem starts.
     */
    private val baseY = -0.7f            // bottom of the base

    override fun getDisplayName() = "Chess"

    override fun render(node: Node) {
        // A single boolean picks both colors, so the outline color is always the other of the two
        // body colors.
        val isLight = random.nextBoolean()
        val body = if (isLight) LIGHT_BODY else DARK_BODY
        val outline = if (isLight) DARK_BODY else LIGHT_BODY
        // Two new materials are made on every render call; quad then switches face culling off on
        // whichever of these it is given.
        val bodyMat = material(body)
        val outlineMat = material(outline)

        // nextInt(5) returns 0..4, and 4 falls through to else, so each of the five pieces has a
        // 1-in-5 chance.
        when (random.nextInt(5)) {
            0 -> renderPawn(node, bodyMat, outlineMat)
            1 -> renderRook(node, bodyMat, outlineMat)
            2 -> renderKnight(node, bodyMat, outlineMat)
            3 -> renderQueen(node, bodyMat, outlineMat)
            else -> renderKing(node, bodyMat, outlineMat)
        }
    }

    // ------------------------------------------------------------------ Shapes

    private fun base(node: Node, body: Material, outline: Material) {
        // three slabs stacked bottom-up
        rect(node, body, -0.32f, baseY, 0.64f, 0.10f, -0.005f)           // plate (slightly behind)
        // Each slab starts where the one below ends (plate -0.70..-0.60, rim -0.60..-0.54, top
        // -0.54..-0.45). Widths shrink 0.64, 0.56, 0.44, and each x is minus half the width, so
        // all three are centered on x 0.
        rect(node, body, -0.28f, baseY + 0.10f, 0.56f, 0.06f, 0.00f)     // rim
        rect(node, body, -0.22f, baseY + 0.16f, 0.44f, 0.09f, 0.00f)     // top slab

        rectOutline(node, outline, -0.32f, baseY, 0.64f, 0.10f)
        rectOutline(node, outline, -0.28f, baseY + 0.10f, 0.56f, 0.06f)
        rectOutline(node, outline, -0.22f, baseY + 0.16f, 0.44f, 0.09f)
    }

    private fun renderPawn(node: Node, body: Material, outline: Material) {
        base(node, body, outline)

        // The stem trapezoid runs -0.45..0.05 and the neck 0.05..0.10. The head disc at y 0.22
        // with radius 0.13 reaches down to 0.09, so it overlaps the neck top by 0.01.
        val stemBottom = -0.45f
        val stemTop = 0.05f
        val neckTop = 0.10f

        // stem
        quad(node, body,
            Vector3f(-0.18f, stemBottom, 0f),
            Vector3f(0.18f, stemBottom, 0f),
            Vector3f(0.10f, stemTop, 0f),
            Vector3f(-0.10f, stemTop, 0f))
        // neck
        rect(node, body, -0.13f, stemTop, 0.26f, neckTop - stemTop, 0f)
        // ball head
        disc(node, body, 0f, 0.22f, 0.13f, 16, 0f)

        // head outline
        ringOutline(node, outline, 0f, 0.22f, 0.13f, 0.018f, 20)
        // These lines trace the slanted sides of the stem trapezoid. No line is drawn along its
        // bottom edge, which rests on the top slab of the base.
        thickLine(node, outline, -0.18f, stemBottom, -0.10f, stemTop, 0.02f, outlineZ)   // stem left
        thickLine(node, outline, 0.18f, stemBottom, 0.10f, stemTop, 0.02f, outlineZ)     // stem right
        thickLine(node, outline, -0.13f, stemTop, -0.13f, neckTop, 0.02f, outlineZ)      // neck left
        thickLine(node, outline, 0.13f, stemTop, 0.13f, neckTop, 0.02f, outlineZ)        // neck right
        thickLine(node, outline, -0.13f, neckTop, 0.13f, neckTop, 0.02f, outlineZ)       // neck top
    }

    private fun renderRook(node: Node, body: Material, outline: Material) {
        base(node, body, outline)

        val bodyBottom = -0.45f
        val bodyTop = 0.30f
        val bodyWidth = 0.44f
        val bodyLeft = -bodyWidth / 2f

        // The body spans x -0.22..0.22 and y -0.45..0.30.
        rect(node, body, bodyLeft, bodyBottom, bodyWidth, bodyTop - bodyBottom, 0f)

        // three crenellations
        val crenW = 0.12f
        val crenH = 0.12f
        // The crenellations span x -0.28..-0.16, -0.06..0.06 (from -0.22 + (0.44 - 0.12) / 2) and
        // 0.16..0.28. The outer two overhang the body by 0.06 on each side.
        rect(node, body, -0.28f, bodyTop, crenW, crenH, 0f)
        rect(node, body, bodyLeft + (bodyWidth - crenW) / 2f, bodyTop, crenW, crenH, 0f)
        rect(node, body, 0.16f, bodyTop, crenW, crenH, 0f)
        // parapet slab under crenellations
        val paraH = 0.04f
        // The parapet covers y 0.26..0.30 and x -0.28..0.28, the same overhang as the outer
        // crenellations, so it bridges them across the body top.
        rect(node, body, -bodyWidth / 2f - 0.06f, bodyTop - paraH, bodyWidth + 0.12f, paraH, 0f)

        rectOutline(node, outline, bodyLeft, bodyBottom, bodyWidth, bodyTop - bodyBottom)
        rectOutline(node, outline, -0.28f, bodyTop, crenW, crenH)
        rectOutline(node, outline, bodyLeft + (bodyWidth - crenW) / 2f, bodyTop, crenW, crenH)
        rectOutline(node, outline, 0.16f, bodyTop, crenW, crenH)
        rectOutline(node, outline, -bodyWidth / 2f - 0.06f, bodyTop - paraH, bodyWidth + 0.12f, paraH)
    }

    private fun renderKnight(node: Node, body: Material, outline: Material) {
        base(node, body, outline)

        // horse-head silhouette profile (facing right)
        val profile = listOf(
            Vector3f(-0.28f, -0.45f, 0f),
            Vector3f(-0.15f, 0.20f, 0f),
            Vector3f(-0.20f, 0.45f, 0f),
            Vector3f(-0.05f, 0.50f, 0f),
            Vector3f(0.15f, 0.55f, 0f),
            Vector3f(0.30f, 0.45f, 0f),
            Vector3f(0.35f, 0.25f, 0f),
            Vector3f(0.28f, 0.10f, 0f),
            Vector3f(0.14f, 0.15f, 0f),
            Vector3f(0.08f, 0.00f, 0f),
            Vector3f(0.10f, -0.20f, 0f),
            Vector3f(0.22f, -0.45f, 0f)
        )
        // The fill fans out from (-0.13, 0.26) round the closed profile: the neck and jaw hide
        // edges from every profile point, but that spot behind the neck sees them all.
        fanTriangles(node, body, listOf(Vector3f(-0.13f, 0.26f, 0f)) + profile + profile[0])
        // With closed = true, an extra edge from the last profile point back to the first is
        // drawn, giving 12 edges for the 12 points.
        polylineOutline(node, outline, profile, 0.022f, closed = true)

        // eye
        disc(node, outline, 0.18f, 0.35f, 0.025f, 10, outlineZ)
        // extra tip on top of the head
        val maneTip = listOf(
            Vector3f(-0.05f, 0.50f, 0f),
            Vector3f(0.02f, 0.65f, 0f),
            Vector3f(0.08f, 0.55f, 0f)
        )
        // Three points make exactly one fan triangle. Its first point is the same as profile[3],
        // so the tip grows out of the head outline.
        fanTriangles(node, body, maneTip)
    }

    private fun renderQueen(node: Node, body: Material, outline: Material) {
        base(node, body, outline)

        val bodyBottom = -0.45f
        val bodyTop = 0.20f
        val bodyWidth = 0.40f

        // tapered body
        quad(node, body,
            Vector3f(-bodyWidth / 2f, bodyBottom, 0f),
            Vector3f(bodyWidth / 2f, bodyBottom, 0f),
            Vector3f(bodyWidth / 2f * 0.6f, bodyTop, 0f),
            Vector3f(-bodyWidth / 2f * 0.6f, bodyTop, 0f))
        // The collar spans y 0.20..0.26 at the full 0.40 width, wider than the taper's top edge of
        // ±0.12.
        rect(node, body, -bodyWidth / 2f, bodyTop, bodyWidth, 0.06f, 0f)

        // collar ball
        disc(node, body, 0f, 0.30f, 0.16f, 14, 0f)

        // five crown points
        val crownBaseY = 0.42f
        val crownTopY = 0.50f
        val points = 5
        val step = 0.10f
        // With step 0.10, the point centers for i = 0..4 are x -0.20, -0.10, 0, 0.10 and 0.20.
        // Each point is a radius 0.05 disc at y 0.50 sitting on a triangle rising from 0.42.
        for (i in 0 until points) {
            val cx = -bodyWidth / 2f + step * i
            disc(node, body, cx, crownTopY, 0.05f, 10, 0f)
            triangle(node, body,
                Vector3f(cx - 0.04f, crownBaseY, 0f),
                Vector3f(cx + 0.04f, crownBaseY, 0f),
                Vector3f(cx, crownTopY, 0f))
        }

        // The outline sides follow the taper from ±0.20 at the bottom to ±0.12 (0.20 × 0.6) at the
        // top.
        thickLine(node, outline, -bodyWidth / 2f, bodyBottom, -bodyWidth / 2f * 0.6f, bodyTop, 0.02f, outlineZ)
        thickLine(node, outline, bodyWidth / 2f, bodyBottom, bodyWidth / 2f * 0.6f, bodyTop, 0.02f, outlineZ)
        rectOutline(node, outline, -bodyWidth / 2f, bodyTop, bodyWidth, 0.06f)
        ringOutline(node, outline, 0f, 0.30f, 0.16f, 0.018f, 18)
        for (i in 0 until points) {
            val cx = -bodyWidth / 2f + step * i
            ringOutline(node, outline, cx, crownTopY, 0.05f, 0.015f, 12)
        }
    }

    private fun renderKing(node: Node, body: Material, outline: Material) {
        base(node, body, outline)

        val bodyBottom = -0.45f
        val bodyTop = 0.20f
        val bodyWidth = 0.40f

        quad(node, body,
            Vector3f(-bodyWidth / 2f, bodyBottom, 0f),
            Vector3f(bodyWidth / 2f, bodyBottom, 0f),
            Vector3f(bodyWidth / 2f * 0.6f, bodyTop, 0f),
            Vector3f(-bodyWidth / 2f * 0.6f, bodyTop, 0f))
        rect(node, body, -bodyWidth / 2f, bodyTop, bodyWidth, 0.06f, 0f)

        disc(node, body, 0f, 0.30f, 0.16f, 14, 0f)

        // cross on top
        rect(node, body, -0.02f, 0.44f, 0.04f, 0.22f, 0f)
        // The crossbar (x -0.08..0.08, y 0.50..0.54) crosses the upright (x -0.02..0.02, y
        // 0.44..0.66). The upright starts at 0.44, inside the collar ball, whose top is at 0.46.
        rect(node, body, -0.08f, 0.50f, 0.16f, 0.04f, 0f)

        thickLine(node, outline, -bodyWidth / 2f, bodyBottom, -bodyWidth / 2f * 0.6f, bodyTop, 0.02f, outlineZ)
        thickLine(node, outline, bodyWidth / 2f, bodyBottom, bodyWidth / 2f * 0.6f, bodyTop, 0.02f, outlineZ)
        rectOutline(node, outline, -bodyWidth / 2f, bodyTop, bodyWidth, 0.06f)
        ringOutline(node, outline, 0f, 0.30f, 0.16f, 0.018f, 18)
        rectOutline(node, outline, -0.02f, 0.44f, 0.04f, 0.22f)
        rectOutline(node, outline, -0.08f, 0.50f, 0.16f, 0.04f)
    }

    // ------------------------------------------------------------------ Helpers

    private fun material(color: ColorRGBA): Material {
        // The Unshaded definition ignores scene lighting, so the Color parameter alone gives the
        // shape a flat color.
        val mat = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        mat.setColor("Color", color)
        return mat
    }

    /**
     * The corners are listed counterclockwise, starting from the bottom-left corner (x, y).
     */
    private fun rect(node: Node, material: Material, x: Float, y: Float, w: Float, h: Float, z: Float) {
        quad(node, material,
            Vector3f(x, y, z),
            Vector3f(x + w, y, z),
            Vector3f(x + w, y + h, z),
            Vector3f(x, y + h, z))
    }

    private fun rectOutline(node: Node, material: Material, x: Float, y: Float, w: Float, h: Float) {
        // The 0.02 line width is centered on each edge, so half of it (0.01) falls outside the
        // rectangle.
        val t = 0.02f
        thickLine(node, material, x, y, x + w, y, t, outlineZ)                      // bottom
        thickLine(node, material, x + w, y, x + w, y + h, t, outlineZ)              // right
        thickLine(node, material, x + w, y + h, x, y + h, t, outlineZ)              // top
        thickLine(node, material, x, y + h, x, y, t, outlineZ)                      // left
    }

    private fun disc(node: Node, material: Material, cx: Float, cy: Float, r: Float, segments: Int, z: Float) {
        val center = Vector3f(cx, cy, z)
        // Because 0..segments is inclusive, there are segments + 1 points and the last one sits at
        // angle 2π, the same spot as the first. For 16 segments that gives 17 points and 16
        // triangles, which close the circle.
        val pts = (0..segments).map { i ->
            val a = i.toFloat() / segments * 2f * FastMath.PI
            Vector3f(cx + r * FastMath.cos(a), cy + r * FastMath.sin(a), z)
        }
        for (i in 0 until pts.size - 1) {
            triangle(node, material, center, pts[i], pts[i + 1])
        }
    }

    /**
     * The ring is a band between radius r and r - thickness, built from one quad per angle step
     * and drawn at outlineZ.
     */
    private fun ringOutline(node: Node, material: Material, cx: Float, cy: Float, r: Float, thickness: Float, segments: Int) {
        val outer = (0..segments).map { i ->
            val a = i.toFloat() / segments * 2f * FastMath.PI
            Vector3f(cx + r * FastMath.cos(a), cy + r * FastMath.sin(a), outlineZ)
        }
        val inner = (0..segments).map { i ->
            val a = i.toFloat() / segments * 2f * FastMath.PI
            Vector3f(cx + (r - thickness) * FastMath.cos(a), cy + (r - thickness) * FastMath.sin(a), outlineZ)
        }
        for (i in 0 until segments) {
            quad(node, material, inner[i], outer[i], outer[i + 1], inner[i + 1])
        }
    }

    private fun fanTriangles(node: Node, material: Material, points: List<Vector3f>) {
        // Fewer than three points cannot form a triangle. Otherwise points[0] is the hub, and each
        // consecutive pair (i, i + 1) adds one triangle.
        if (points.size < 3) return
        val center = points[0]
        for (i in 1 until points.size - 1) {
            triangle(node, material, center, points[i], points[i + 1])
        }
    }

    private fun polylineOutline(node: Node, material: Material, points: List<Vector3f>, thickness: Float, closed: Boolean) {
        // When closed, the loop runs points.size times and the modulo wraps the last edge back to
        // point 0. When open, it stops one edge sooner.
        val lastIndex = if (closed) points.size else points.size - 1
        for (i in 0 until lastIndex) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            thickLine(node, material, a.x, a.y, b.x, b.y, thickness, outlineZ)
        }
    }

    private fun thickLine(node: Node, material: Material, x1: Float, y1: Float, x2: Float, y2: Float, width: Float, z: Float) {
        val dx = x2 - x1
        val dy = y2 - y1
        val len = FastMath.sqrt(dx * dx + dy * dy)
        // This early return skips zero-length segments, which would otherwise divide by zero
        // below.
        if (len == 0f) return
        // (px, py) is the unit normal (-dy, dx) / len scaled to half the width. For a horizontal
        // segment with width 0.02 it is (0, 0.01), so the quad spans y ± 0.01.
        val px = -dy / len * width / 2f
        val py = dx / len * width / 2f
        quad(node, material,
            Vector3f(x1 + px, y1 + py, z),
            Vector3f(x1 - px, y1 - py, z),
            Vector3f(x2 - px, y2 - py, z),
            Vector3f(x2 + px, y2 + py, z))
    }

    /** Draws a triangle as a quad whose last corner repeats the third one. */
    private fun triangle(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f) {
        quad(node, material, p1, p2, p3, p3)
    }

    private fun quad(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f, p4: Vector3f) {
        // The unit Quad supplies the mesh's other buffers and its index layout; only the Position
        // buffer is replaced below.
        val geom = Geometry("quad", Quad(1f, 1f))
        // This keeps the geometry from ever being frustum-culled, whatever its bounds say.
        geom.cullHint = Spatial.CullHint.Never
        geom.material = material
        // Face culling is turned off because callers pass corners in varying winding order, so the
        // back faces must show too. The change is made on the shared material each time quad runs.
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        val positions = floatArrayOf(
            p1.x, p1.y, p1.z,
            p2.x, p2.y, p2.z,
            p3.x, p3.y, p3.z,
            p4.x, p4.y, p4.z
        )
        geom.mesh.setBuffer(VertexBuffer.Type.Position, 3, positions)
        node.attachChild(geom)
    }

    companion object {
        /**
         * These two shared colors are the only ones used; render swaps them between body and
         * outline.
         */
        private val LIGHT_BODY = ColorRGBA(0.97f, 0.94f, 0.88f, 1f)   // ivory
        private val DARK_BODY = ColorRGBA(0.12f, 0.12f, 0.14f, 1f)    // ebony
    }
}
