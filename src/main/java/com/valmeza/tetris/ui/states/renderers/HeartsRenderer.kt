/*
 * Builds one randomly chosen heart-themed ornament out of flat, colored polygons and attaches it
 * to the given jME scene node. `render` picks a variant, and the variant creates its own Unshaded
 * materials and works out 2D outlines: a parametric heart curve, a pixel grid, line segments or
 * petal and leaf curves. Outlines become triangle fans, or quads for segments and extruded sides.
 * Everything goes through `createTriangle` and `createQuad`, which add one separate `Geometry` per
 * face to the node. The only state is the inherited `random` and `assetManager`; each call adds
 * new geometry on top of whatever the node already holds.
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
 * `random` is handed to `FloatingObjectRenderer`, and `assetManager` loads the Unshaded material
 * definition that every material here is built from.
 */
class HeartsRenderer(
    random: Random,
    private val assetManager: AssetManager
) : FloatingObjectRenderer(random) {

    override fun render(node: Node) {
        // Pick one of five heart variants
        val patternType = random.nextInt(5)

        // `nextInt(5)` returns 0 to 4, so each branch has an equal chance and the `when` needs no
        // else branch.
        when (patternType) {
            0 -> renderClassicHeart(node)
            1 -> renderCuteHeart(node)
            2 -> renderPixelHeart(node)
            3 -> renderCupidArrow(node)
            4 -> renderRose(node)
        }
    }

    override fun getDisplayName(): String = "Hearts"

    private fun renderClassicHeart(node: Node) {
        val redVariation = 0.8f + random.nextFloat() * 0.2f // 0.8 - 1.0
        // The materials are made fresh on each call, so the random shade applies only to this
        // heart.
        val heartMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(redVariation, 0.1f, 0.2f, 1f))
        }

        // Darker outline for the side faces
        val borderMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.6f, 0.05f, 0.15f, 1f))
        }

         // The heart curve reaches x = ±size and y from 5/16·size to −17/16·size; with 1.2 that is
         // x in ±1.2 and y from 0.375 down to −1.275. Depth pushes the back face to z = −0.12.
         val size = 1.2f
         val depth = 0.12f

        createHeartShape(node, heartMaterial, borderMaterial, size, depth)
    }

    private fun renderCuteHeart(node: Node) {
        val pinkVariation = 0.85f + random.nextFloat() * 0.15f // 0.85 - 1.0
        val heartMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(pinkVariation, 0.3f, 0.5f, 1f))
        }

        // Darker pink outline for the side faces
        val borderMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.75f, 0.2f, 0.4f, 1f))
        }

         val size = 1.0f
         val depth = 0.1f

        createHeartShape(node, heartMaterial, borderMaterial, size, depth)
    }

    private fun renderPixelHeart(node: Node) {
        val heartMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.95f, 0.1f, 0.2f, 1f))
        }

        // Dark red outline for the side faces
        val borderMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.7f, 0.05f, 0.1f, 1f))
        }

         // The pattern has 27 filled cells, and each becomes six quads in `createBlock`, so the
         // heart is 162 geometries.
         val blockSize = 0.2f
         val depth = 0.1f

        // Pixel pattern of the heart, 1 = filled block
        val pattern = arrayOf(
            arrayOf(0, 1, 1, 0, 1, 1, 0),
            arrayOf(1, 1, 1, 1, 1, 1, 1),
            arrayOf(1, 1, 1, 1, 1, 1, 1),
            arrayOf(0, 1, 1, 1, 1, 1, 0),
            arrayOf(0, 0, 1, 1, 1, 0, 0),
            arrayOf(0, 0, 0, 1, 0, 0, 0)
        )

        // With 0.2 blocks, offsetX = −0.7, so the 7 columns start at −0.7 and end at 0.7, centred
        // on x = 0; offsetY = 0.3 puts the top row at 0.3..0.5 and the bottom row at −0.7..−0.5.
        val offsetX = -3.5f * blockSize
        val offsetY = 1.5f * blockSize

        for (y in pattern.indices) {
            for (x in pattern[y].indices) {
                if (pattern[y][x] == 1) {
                    val px = offsetX + x * blockSize
                    // Y falls as the row index grows, so row 0 of the pattern is the top of the
                    // heart.
                    val py = offsetY - y * blockSize
                    // `createBlock` treats (px, py) as the block's lower-left corner.
                    createBlock(node, heartMaterial, borderMaterial, px, py, blockSize, depth)
                }
            }
        }
    }

    private fun renderCupidArrow(node: Node) {
        val shaftMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.6f, 0.45f, 0.3f, 1f)) // more intense brown (arrow shaft)
        }
        val tipMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.9f, 0.15f, 0.25f, 1f)) // bright red
        }
        val featherMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.95f, 0.6f, 0.7f, 1f)) // more intense pink (feathers)
        }
        // Gold band near the tip
        val goldMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(1.0f, 0.84f, 0.0f, 1f))
        }

         val shaftLength = 1.8f
         val shaftWidth = 0.06f
         val angle = FastMath.QUARTER_PI // 45 degrees

        // Straight shaft in one piece
        val startX = -0.7f
        val startY = -0.7f
        // With a 45° angle and length 1.8, the shaft ends at about (0.573, 0.573).
        val endX = startX + shaftLength * FastMath.cos(angle)
        val endY = startY + shaftLength * FastMath.sin(angle)

        // The shaft lies at z = 0; the tip, band and feathers sit at small positive z.
        createRotatedQuad(node, shaftMaterial, startX, startY, endX, endY, shaftWidth, 0f)

        // Small heart as the arrow tip
         val tipSize = 0.35f
        // The tip heart is centred about (0.673, 0.673), just past the shaft end, at z = 0.01.
        val tipX = endX + 0.1f
        val tipY = endY + 0.1f
        createMiniHeart(node, tipMaterial, tipX, tipY, tipSize, 0.01f)

        // Gold band just below the tip
        val bandX = endX - 0.15f * FastMath.cos(angle)
        val bandY = endY - 0.15f * FastMath.sin(angle)
        // The segment runs 0.05 either side of the band centre along the shaft, so with width 0.1
        // the band is a 0.1 × 0.1 square.
        createRotatedQuad(
            node, goldMaterial,
            bandX - 0.05f * FastMath.cos(angle), bandY - 0.05f * FastMath.sin(angle),
            bandX + 0.05f * FastMath.cos(angle), bandY + 0.05f * FastMath.sin(angle),
            0.1f, 0.01f
        )

        // Three feathers at the tail end
         val featherLength = 0.3f
         val featherWidth = 0.08f

        for (i in 0..2) {
            // Offsets −0.12, 0 and 0.12 are taken along (sin, −cos), which is perpendicular to the
            // shaft, so the three feathers are spread across its tail.
            val offset = (i - 1) * 0.12f
            val fx = startX + offset * FastMath.sin(angle)
            val fy = startY - offset * FastMath.cos(angle)
            // Each feather points back, against the shaft direction, turned by −0.3, 0 or +0.3
            // radians, which fans the three apart.
            val fex = fx - featherLength * FastMath.cos(angle + 0.3f * (i - 1))
            val fey = fy - featherLength * FastMath.sin(angle + 0.3f * (i - 1))
            createRotatedQuad(node, featherMaterial, fx, fy, fex, fey, featherWidth, 0.005f)
        }
    }

    /**
     * Draws a single-sided, filled heart centred at (cx, cy) and depth z, using the same curve as
     * `createHeartShape` with fewer segments.
     */
    private fun createMiniHeart(
        node: Node,
        material: Material,
        cx: Float,
        cy: Float,
        size: Float,
        z: Float
    ) {
         val segments = 12
        val points = mutableListOf<Vector3f>()

        // The range is inclusive, so 13 points are made and the last (t = 2π) equals the first,
        // closing the outline into 12 fan triangles.
        for (i in 0..segments) {
            val t = i.toFloat() / segments * FastMath.TWO_PI
            // The ·16 and /16 cancel, so x is just size·sin³t.
            val x = size * 16 * FastMath.pow(FastMath.sin(t), 3f) / 16
            val y = size * (13 * FastMath.cos(t) - 5 * FastMath.cos(2 * t) -
                    2 * FastMath.cos(3 * t) - FastMath.cos(4 * t)) / 16
            points.add(Vector3f(cx + x, cy + y, z))
        }

        val center = Vector3f(cx, cy, z)
        for (i in 0 until points.size - 1) {
            createTriangle(node, material, center, points[i], points[i + 1])
        }
    }

    /**
     * Turns the segment from (x1, y1) to (x2, y2) into a rectangle of the given width, like a
     * thick line.
     */
    private fun createRotatedQuad(
        node: Node,
        material: Material,
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        width: Float,
        z: Float
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        val len = FastMath.sqrt(dx * dx + dy * dy)
        // (nx, ny) is the perpendicular (−dy, dx) scaled to half the width; for the stem, from (0,
        // −0.9) to (0, 0.1) with width 0.08, it is (−0.04, 0), so the corners sit at x = ±0.04.
        val nx = -dy / len * width / 2
        val ny = dx / len * width / 2

        val p1 = Vector3f(x1 + nx, y1 + ny, z)
        val p2 = Vector3f(x1 - nx, y1 - ny, z)
        val p3 = Vector3f(x2 - nx, y2 - ny, z)
        val p4 = Vector3f(x2 + nx, y2 + ny, z)

        // The corners go p1, p2 on the start side and p3, p4 on the end side, in order around the
        // rectangle.
        createQuad(node, material, p1, p2, p3, p4)
    }

    private fun renderRose(node: Node) {
        val petalMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.85f, 0.1f, 0.15f, 1f))
        }

        val petalDarkMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.65f, 0.05f, 0.1f, 1f)) // darker for the outer layer
        }

        val stemMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.2f, 0.45f, 0.15f, 1f)) // Green stem
        }

        val leafMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
            setColor("Color", ColorRGBA(0.25f, 0.55f, 0.2f, 1f)) // green leaf
        }

        // Straight stem
        createRotatedQuad(node, stemMaterial, 0f, -0.9f, 0f, 0.1f, 0.08f, -0.02f)

        // Leaf on the left of the stem
        createLeafShape(node, leafMaterial, -0.15f, -0.4f, 0.25f, FastMath.PI * 0.7f, -0.01f)

        // Leaf on the right of the stem
        createLeafShape(node, leafMaterial, 0.15f, -0.6f, 0.22f, -FastMath.PI * 0.7f, -0.01f)

        // Center of the blossom
        val centerX = 0f
        val centerY = 0.35f

        // Outer petals (dark, large)
        for (i in 0 until 5) {
            // Five outer petals, 72° apart and turned by 0.3 rad, sit on a 0.25 ring around (0,
            // 0.35).
            val angle = i.toFloat() / 5 * FastMath.TWO_PI + 0.3f
            val px = centerX + 0.25f * FastMath.cos(angle)
            val py = centerY + 0.25f * FastMath.sin(angle)
            // With rotation angle + π, the petal's local +y axis becomes (sin angle, −cos angle),
            // which is at right angles to the line from the blossom centre.
            createPetal(node, petalDarkMaterial, px, py, 0.3f, angle + FastMath.PI, 0f)
        }

        // Middle petals
        for (i in 0 until 5) {
            val angle = i.toFloat() / 5 * FastMath.TWO_PI
            val px = centerX + 0.12f * FastMath.cos(angle)
            val py = centerY + 0.12f * FastMath.sin(angle)
            // Each layer's z rises by 0.02 (0, 0.02, 0.04), so the inner layers lie above the
            // outer ones.
            createPetal(node, petalMaterial, px, py, 0.22f, angle + FastMath.PI, 0.02f)
        }

        // Inner petals (smaller, packed tighter)
        for (i in 0 until 4) {
            // Four inner petals, 90° apart and turned by 0.5 rad, keep the inner ring from lining
            // up with the middle one.
            val angle = i.toFloat() / 4 * FastMath.TWO_PI + 0.5f
            val px = centerX + 0.05f * FastMath.cos(angle)
            val py = centerY + 0.05f * FastMath.sin(angle)
            createPetal(node, petalMaterial, px, py, 0.15f, angle + FastMath.PI, 0.04f)
        }
    }

    private fun createPetal(
        node: Node,
        material: Material,
        cx: Float,
        cy: Float,
        size: Float,
        angle: Float,
        z: Float
    ) {
         val segments = 8
        val points = mutableListOf<Vector3f>()

        // Drop-shaped petal outline
        for (i in 0..segments) {
            // t covers only 0 to π, and rx and ry are both zero at each end, so the outline starts
            // and ends at (cx, cy).
            val t = i.toFloat() / segments * FastMath.PI
            val rx = size * 0.4f * FastMath.sin(t)
            // At t = π/2 the extent is 0.4·size across and 0.7·size along; for size 0.3 that is
            // 0.12 and 0.21.
            val ry = size * FastMath.sin(t) * (1 - 0.3f * FastMath.sin(t))

            // Rotate by angle
            val x = cx + rx * FastMath.cos(angle) - ry * FastMath.sin(angle)
            val y = cy + rx * FastMath.sin(angle) + ry * FastMath.cos(angle)

            points.add(Vector3f(x, y, z))
        }

        // The nine points give eight fan triangles around (cx, cy).
        val center = Vector3f(cx, cy, z)
        for (i in 0 until points.size - 1) {
            createTriangle(node, material, center, points[i], points[i + 1])
        }
    }

    private fun createLeafShape(
        node: Node,
        material: Material,
        cx: Float,
        cy: Float,
        size: Float,
        angle: Float,
        z: Float
    ) {
         val segments = 10
        val points = mutableListOf<Vector3f>()

        for (i in 0..segments) {
            // There are 11 points; t = 0 and t = 2π give the same point, so the outline closes
            // into 10 fan triangles.
            val t = i.toFloat() / segments * FastMath.TWO_PI

            // Radius varies along the outline to taper the leaf
            val baseR = size * (0.3f + 0.7f * FastMath.abs(FastMath.sin(t / 2)))

            // Serrated edge
            val serration = 1f + 0.1f * FastMath.sin(t * 5)

            val rx = baseR * 0.35f * FastMath.sin(t) * serration
            // At t = π, ry = −0.5·baseR, so the tapered end reaches half the size along local −y,
            // before rotation.
            val ry = baseR * FastMath.cos(t) * 0.5f

            // Rotate by angle
            val x = cx + rx * FastMath.cos(angle) - ry * FastMath.sin(angle)
            val y = cy + rx * FastMath.sin(angle) + ry * FastMath.cos(angle)

            points.add(Vector3f(x, y, z))
        }

        val center = Vector3f(cx, cy, z)
        for (i in 0 until points.size - 1) {
            createTriangle(node, material, center, points[i], points[i + 1])
        }
    }


    private fun createHeartShape(
        node: Node,
        material: Material,
        borderMaterial: Material,
        size: Float,
        depth: Float
    ) {
        // Seventeen points (0..16 inclusive) close the curve, and each of the 16 segments adds
        // three geometries, 48 in all.
        val segments = 16

        // Parametric heart curve
        val heartPoints = mutableListOf<Vector3f>()
        for (i in 0..segments) {
            val t = i.toFloat() / segments * FastMath.TWO_PI
            val x = size * 16 * FastMath.pow(FastMath.sin(t), 3f) / 16
            val y = size * (13 * FastMath.cos(t) - 5 * FastMath.cos(2 * t) -
                    2 * FastMath.cos(3 * t) - FastMath.cos(4 * t)) / 16
            heartPoints.add(Vector3f(x, y, 0f))
        }

        // Heart center
        val center = Vector3f(0f, 0f, 0f)

        // Build the heart surface as a triangle fan
        for (i in 0 until heartPoints.size - 1) {
            val p1 = heartPoints[i]
            val p2 = heartPoints[i + 1]

            // Front face
            createTriangle(node, material, center, p1, p2)

            // Back face
            val center2 = center.add(0f, 0f, -depth)
            val p1_2 = p1.add(0f, 0f, -depth)
            val p2_2 = p2.add(0f, 0f, -depth)
            createTriangle(node, material, center2, p1_2, p2_2)

            // Side face with outline color
            createQuad(node, borderMaterial, p1, p2, p2.add(0f, 0f, -depth), p1.add(0f, 0f, -depth))
        }
    }

    private fun createBlock(
        node: Node,
        material: Material,
        borderMaterial: Material,
        x: Float,
        y: Float,
        size: Float,
        depth: Float
    ) {
        // Front face (main color)
        val p1 = Vector3f(x, y, 0f)
        val p2 = Vector3f(x + size, y, 0f)
        val p3 = Vector3f(x + size, y + size, 0f)
        val p4 = Vector3f(x, y + size, 0f)

        // The front corners run counter-clockwise from the lower-left (x, y), and the back face is
        // the same square moved to z = −depth.
        createQuad(node, material, p1, p2, p3, p4)

        // Back face
        val p1_2 = p1.add(0f, 0f, -depth)
        val p2_2 = p2.add(0f, 0f, -depth)
        val p3_2 = p3.add(0f, 0f, -depth)
        val p4_2 = p4.add(0f, 0f, -depth)

        createQuad(node, material, p1_2, p2_2, p3_2, p4_2)

        // Side faces with outline color

        // Bottom side
        createQuad(node, borderMaterial, p1, p2, p2_2, p1_2)
        // Right side
        createQuad(node, borderMaterial, p2, p3, p3_2, p2_2)
        // Top side
        createQuad(node, borderMaterial, p3, p4, p4_2, p3_2)
        // Left side
        createQuad(node, borderMaterial, p4, p1, p1_2, p4_2)
    }

    // A triangle is drawn as a quad whose last two vertices coincide
    private fun createTriangle(
        node: Node,
        material: Material,
        p1: Vector3f,
        p2: Vector3f,
        p3: Vector3f
    ) {
        // Repeating p3 leaves the quad's second triangle with zero area, so only p1–p2–p3 shows.
        createQuad(node, material, p1, p2, p3, p3)
    }

    private fun createQuad(
        node: Node,
        material: Material,
        p1: Vector3f,
        p2: Vector3f,
        p3: Vector3f,
        p4: Vector3f
    ) {
        // `Quad` supplies the index, normal and texture buffers; only its positions are replaced
        // below.
        val quad = Quad(1f, 1f)
        val geom = Geometry("quad", quad)
        // With `CullHint.Never`, the geometry is never frustum-culled.
        geom.cullHint = Spatial.CullHint.Never
        geom.material = material
        // This changes the shared material, so every geometry using it draws both sides whatever
        // the vertex order.
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off

        // Replace the unit quad's vertex positions with the given corners
        val mesh = geom.mesh
        // Three floats per vertex; p1 to p4 take the unit quad's four vertex slots in order.
        mesh.setBuffer(
            VertexBuffer.Type.Position, 3,
            floatArrayOf(
                p1.x,
                p1.y,
                p1.z,
                p2.x,
                p2.y,
                p2.z,
                p3.x,
                p3.y,
                p3.z,
                p4.x,
                p4.y,
                p4.z
            )
        )

        // Every call adds a new `Geometry` named "quad"; nothing is reused or removed.
        node.attachChild(geom)
    }
}
