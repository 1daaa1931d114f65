/*
 * Builds one randomly chosen Olympic-themed decoration (a medal, a torch, a laurel wreath or the
 * five rings) out of flat colored geometry attached to a given scene node. render draws a pattern
 * number and hands the node to one pattern method. Each pattern method computes outline points and
 * passes them to shape helpers such as createDisc, createRing, createStar and createArc. All of
 * these end in createQuad, which takes a unit jME Quad and overwrites its four vertex positions;
 * createTriangle reuses it by repeating the last corner. Every shape gets its own unshaded,
 * double-sided material, and layering comes only from the z values each pattern passes in.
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
 * Uses the random source handed to FloatingObjectRenderer for the pattern and medal choices, and
 * the asset manager only to load the unshaded material definition.
 */
class OlympicRenderer(
    random: Random,
    private val assetManager: AssetManager
) : FloatingObjectRenderer(random) {

    /**
     * Shared color constants. Variants are derived with mult, which returns a new color and leaves
     * these unchanged.
     */
    companion object {
        // Цвета олимпийских колец
        val RING_BLUE = ColorRGBA(0.0f, 0.51f, 0.78f, 1f)
        val RING_YELLOW = ColorRGBA(0.98f, 0.78f, 0.04f, 1f)
        val RING_BLACK = ColorRGBA(0.1f, 0.1f, 0.1f, 1f)
        val RING_GREEN = ColorRGBA(0.0f, 0.62f, 0.38f, 1f)
        val RING_RED = ColorRGBA(0.87f, 0.1f, 0.24f, 1f)

        // Цвета медалей
        val GOLD = ColorRGBA(1f, 0.84f, 0f, 1f)
        val GOLD_DARK = ColorRGBA(0.85f, 0.65f, 0f, 1f)
        val SILVER = ColorRGBA(0.75f, 0.75f, 0.75f, 1f)
        val SILVER_DARK = ColorRGBA(0.55f, 0.55f, 0.55f, 1f)
        val BRONZE = ColorRGBA(0.8f, 0.5f, 0.2f, 1f)
        val BRONZE_DARK = ColorRGBA(0.6f, 0.35f, 0.15f, 1f)

        // Цвета факела
        val FLAME_ORANGE = ColorRGBA(1f, 0.5f, 0f, 1f)
        val FLAME_YELLOW = ColorRGBA(1f, 0.85f, 0f, 1f)
        val FLAME_RED = ColorRGBA(1f, 0.2f, 0f, 1f)
        val TORCH_BROWN = ColorRGBA(0.4f, 0.25f, 0.1f, 1f)

        // Цвета лавровых листьев
        val LAUREL_GREEN = ColorRGBA(0.2f, 0.5f, 0.1f, 1f)
        val LAUREL_DARK = ColorRGBA(0.15f, 0.35f, 0.05f, 1f)
    }

    override fun render(node: Node) {
        // Выбираем один из паттернов для отрисовки
        val patternType = random.nextInt(4)

        // nextInt(4) yields 0 to 3, so every value reaches exactly one branch and each call draws
        // a single pattern.
        when (patternType) {
            0 -> renderMedal(node)
            1 -> renderTorch(node)
            2 -> renderLaurelWreath(node)
            3 -> renderOlympicRings(node)
        }
    }

    override fun getDisplayName(): String = "Olympic"

    // Медаль
    private fun renderMedal(node: Node) {
        val medalType = random.nextInt(3) // 0 = золото, 1 = серебро, 2 = бронза

        // else covers 2, the only value of nextInt(3) left after the first two branches.
        val (mainColor, darkColor) = when (medalType) {
            0 -> Pair(GOLD, GOLD_DARK)
            1 -> Pair(SILVER, SILVER_DARK)
            else -> Pair(BRONZE, BRONZE_DARK)
        }

        val medalMaterial = createMaterial(mainColor)
        val borderMaterial = createMaterial(darkColor)
        val ribbonMaterial = createMaterial(ColorRGBA(0.1f, 0.2f, 0.6f, 1f)) // Синяя лента

        // With size 0.8, the inner ring spans radii 0.56 to 0.48 at z 0.09 and the star reaches
        // 0.28 at z 0.1. The ribbon covers x -0.125 to 0.125 and y 0.8 to 1.4 at z 0.04, starting
        // at the disc's top edge.
        val size = 0.8f
        val depth = 0.08f

        // Диск медали
        createDisc(node, medalMaterial, borderMaterial, 0f, 0f, size, depth, 24)

        // Внутреннее кольцо
        val innerMaterial = createMaterial(darkColor.mult(0.8f))
        // Raised 0.01 above the disc face; for gold, darkColor.mult(0.8) turns a red of 0.85 into
        // 0.68.
        createRing(node, innerMaterial, 0f, 0f, size * 0.7f, size * 0.6f, depth + 0.01f, 20)

        // Центральная звезда
        createStar(node, createMaterial(mainColor.mult(1.2f)), 0f, 0f, size * 0.35f, depth + 0.02f)

        // Лента сверху
        val ribbonWidth = 0.25f
        val ribbonHeight = 0.6f
        createQuadSimple(node, ribbonMaterial, -ribbonWidth/2, size, ribbonWidth, ribbonHeight, depth/2)
    }

    // Олимпийский факел
    private fun renderTorch(node: Node) {
        val torchMaterial = createMaterial(TORCH_BROWN)

        // The handle spans x -0.075 to 0.075 and y -0.8 to 0.4 at z 0.1. The bowl starts at that
        // top edge, y 0.4, and widens from 0.15 to 0.35 up to y 0.7, where the flame is centered.
        val handleWidth = 0.15f
        val handleHeight = 1.2f

        // Рукоятка
        createQuadSimple(node, torchMaterial, -handleWidth/2, -0.8f, handleWidth, handleHeight, 0.1f)

        // Чаша
        val bowlMaterial = createMaterial(GOLD_DARK)
        createTrapezoid(node, bowlMaterial, 0f, 0.4f, 0.15f, 0.35f, 0.3f, 0.1f)

        // Пламя (три слоя)
        renderFlame(node, 0f, 0.7f, 0.5f)
    }

    /**
     * Layers shrink and rise as i grows: for size 0.5 they are 0.5, 0.375 and 0.25 at y 0.7, 0.8
     * and 0.9 and z 0.05, 0.07 and 0.09. The smaller yellow core therefore has the greatest z,
     * over red and orange.
     */
    private fun renderFlame(node: Node, x: Float, y: Float, size: Float) {
        val colors = listOf(FLAME_RED, FLAME_ORANGE, FLAME_YELLOW)
        val materials = colors.map { createMaterial(it) }

        // Рисуем пламя тремя слоями разного цвета
        for (i in 0..2) {
            val layerSize = size * (1.0f - i * 0.25f)
            val layerY = y + i * 0.1f
            val material = materials[i]

            // Пламя как треугольники (упрощённое)
            createFlameShape(node, material, x, layerY, layerSize, 0.05f + i * 0.02f)
        }
    }

    /**
     * Traces 13 points, and the first and last both fall at angle 0, so the fan closes. At angle 0
     * the point is straight above, at cy + 1.2·size; at π it is below, at cy - 0.6·size, since the
     * lower half scales cos by 0.6. Width grows with sin(angle/2): at π/2 the point is about
     * 0.51·size to the right and at 3π/2 the same distance to the left.
     */
    private fun createFlameShape(node: Node, material: Material, cx: Float, cy: Float, size: Float, z: Float) {
        val segments = 12
        val points = mutableListOf<Vector3f>()

        // Создаём контур пламени
        for (i in 0..segments) {
            val angle = (i.toFloat() / segments) * FastMath.TWO_PI
            val radiusVariation = size * (0.5f + 0.5f * FastMath.sin(angle / 2))
            val x = cx + radiusVariation * FastMath.sin(angle) * 0.6f
            val y = cy + size * FastMath.cos(angle) * (if (FastMath.cos(angle) > 0) 1.2f else 0.6f)
            points.add(Vector3f(x, y, z))
        }

        // Центр
        val center = Vector3f(cx, cy, z)

        // Создаём треугольники от центра
        for (i in 0 until points.size - 1) {
            // Twelve triangles, each from the center to two consecutive outline points.
            createTriangle(node, material, center, points[i], points[i + 1])
        }
    }

    // Лавровый венок
    private fun renderLaurelWreath(node: Node) {
        val leafMaterial = createMaterial(LAUREL_GREEN)
        val stemMaterial = createMaterial(LAUREL_DARK)

        // Leaf angles start at 0.3π and rise in twelve steps of 0.7π/12, stopping one step short
        // of π. At 0.3π the left leaf sits near x -0.21, y 0.37.
        val wreathRadius = 0.7f
        val leafCount = 12
        val leafSize = 0.2f

        // Листья венка
        for (i in 0 until leafCount) {
            val angle = FastMath.PI * 0.3f + (i.toFloat() / leafCount) * FastMath.PI * 0.7f
            val x = -wreathRadius * FastMath.cos(angle) * 0.5f
            val y = wreathRadius * FastMath.sin(angle) - 0.2f
            // Each leaf is tilted 0.3π beyond its position angle.
            val leafAngle = angle + FastMath.PI * 0.3f

            createLeaf(node, leafMaterial, x, y, leafSize, leafAngle, 0.05f)
        }

        // Зеркальное отражение для правой стороны
        for (i in 0 until leafCount) {
            val angle = FastMath.PI * 0.3f + (i.toFloat() / leafCount) * FastMath.PI * 0.7f
            // Negating both x and the tilt places these leaves across the vertical axis from the
            // first twelve.
            val x = wreathRadius * FastMath.cos(angle) * 0.5f
            val y = wreathRadius * FastMath.sin(angle) - 0.2f
            val leafAngle = -angle - FastMath.PI * 0.3f

            createLeaf(node, leafMaterial, x, y, leafSize, leafAngle, 0.05f)
        }

        // Стебли венка
        createArc(node, stemMaterial, -0.15f, -0.2f, 0.6f, FastMath.PI * 0.3f, FastMath.PI * 0.7f, 0.03f)
        createArc(node, stemMaterial, 0.15f, -0.2f, 0.6f, FastMath.PI * 0.3f, FastMath.PI * 0.7f, 0.03f)

        // Золотистая ленточка снизу
        val ribbonMaterial = createMaterial(GOLD)
        // Covers x -0.15 to 0.15 and y -0.5 to -0.35 at z 0.06.
        createQuadSimple(node, ribbonMaterial, -0.15f, -0.5f, 0.3f, 0.15f, 0.06f)
    }

    /**
     * Builds the leaf in local coordinates (width across, height along) and then rotates it by
     * angle. At t = 0 the width is 0 and the height is size·sin(π/4) ≈ 0.707·size. At t = 0.5 both
     * are 0, back at the center. At t = 1 the height reaches -0.707·size. Nine points give an
     * eight-triangle fan.
     */
    private fun createLeaf(node: Node, material: Material, cx: Float, cy: Float, size: Float, angle: Float, z: Float) {
        val points = mutableListOf<Vector3f>()
        val segments = 8

        for (i in 0..segments) {
            val t = i.toFloat() / segments
            val angleT = t * FastMath.TWO_PI

            // Форма листа
            val width = size * 0.3f * FastMath.sin(angleT)
            val height = size * (FastMath.cos(angleT) * 0.5f + 0.5f) * FastMath.sin(angleT / 2 + FastMath.PI / 4)

            // A 2D rotation of (width, height) by angle; at angle 0, width maps to x and height to
            // y.
            val x = cx + width * FastMath.cos(angle) - height * FastMath.sin(angle)
            val y = cy + width * FastMath.sin(angle) + height * FastMath.cos(angle)

            points.add(Vector3f(x, y, z))
        }

        val center = Vector3f(cx, cy, z)
        for (i in 0 until points.size - 1) {
            createTriangle(node, material, center, points[i], points[i + 1])
        }
    }

    // Олимпийские кольца
    private fun renderOlympicRings(node: Node) {
        val colors = listOf(RING_BLUE, RING_BLACK, RING_RED, RING_YELLOW, RING_GREEN)
        val materials = colors.map { createMaterial(it) }

        // Rings have outer radius 0.35 and inner radius 0.27. The top centers sit at x -0.4, 0 and
        // 0.4, y 0.25, z 0.05. The bottom centers sit at x -0.2 and 0.2, y -0.1, at the smaller z
        // of 0.04.
        val ringRadius = 0.35f
        val ringThickness = 0.08f
        val spacing = 0.4f
        val depth = 0.05f

        // Верхний ряд
        val topY = 0.25f
        createRing(node, materials[0], -spacing, topY, ringRadius, ringRadius - ringThickness, depth, 20) // Синий
        createRing(node, materials[1], 0f, topY, ringRadius, ringRadius - ringThickness, depth, 20)       // Чёрный
        createRing(node, materials[2], spacing, topY, ringRadius, ringRadius - ringThickness, depth, 20)  // Красный

        // Нижний ряд
        val bottomY = -0.1f
        createRing(node, materials[3], -spacing/2, bottomY, ringRadius, ringRadius - ringThickness, depth - 0.01f, 20) // Жёлтый
        createRing(node, materials[4], spacing/2, bottomY, ringRadius, ringRadius - ringThickness, depth - 0.01f, 20)  // Зелёный
    }

    /**
     * Builds a new material on every call, so no two shapes share one. Face culling is off, so
     * triangles show whichever way they are wound; this matters because the disc's back faces are
     * wound in reverse.
     */
    private fun createMaterial(color: ColorRGBA): Material {
        val material = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        material.setColor("Color", color)
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        return material
    }

    /**
     * Builds a closed drum from segments + 1 rim points, with the last one repeating the first at
     * 2π, so the loop makes exactly segments wedges. Each wedge adds a front triangle at z 0, a
     * back triangle at -depth, and a side quad in borderMaterial joining the two rims. With 24
     * segments that is 72 geometries.
     */
    private fun createDisc(node: Node, material: Material, borderMaterial: Material,
                           cx: Float, cy: Float, radius: Float, depth: Float, segments: Int) {
        val points = mutableListOf<Vector3f>()
        for (i in 0..segments) {
            val angle = (i.toFloat() / segments) * FastMath.TWO_PI
            points.add(Vector3f(cx + radius * FastMath.cos(angle), cy + radius * FastMath.sin(angle), 0f))
        }

        // Основной диск
        val center = Vector3f(cx, cy, 0f)
        val centerBack = Vector3f(cx, cy, -depth)

        for (i in 0 until points.size - 1) {
            createTriangle(node, material, center, points[i], points[i + 1])

            // Задняя сторона
            val p1Back = points[i].clone().apply { z = -depth }
            val p2Back = points[i + 1].clone().apply { z = -depth }
            // Corners are given in reverse order, so the back face is wound opposite to the front.
            createTriangle(node, material, centerBack, p2Back, p1Back)

            // Боковая сторона (бортик)
            createQuad(node, borderMaterial, points[i], points[i + 1], p2Back, p1Back)
        }
    }

    /**
     * Flat annulus at z = depth. Each step covers 2π/segments (18 degrees for 20 segments) with a
     * quad running outer1 to outer2 and then inward to inner2 and inner1, so the corners go around
     * the cell.
     */
    private fun createRing(node: Node, material: Material, cx: Float, cy: Float,
                           outerRadius: Float, innerRadius: Float, depth: Float, segments: Int) {
        for (i in 0 until segments) {
            val angle1 = (i.toFloat() / segments) * FastMath.TWO_PI
            val angle2 = ((i + 1).toFloat() / segments) * FastMath.TWO_PI

            val outer1 = Vector3f(cx + outerRadius * FastMath.cos(angle1), cy + outerRadius * FastMath.sin(angle1), depth)
            val outer2 = Vector3f(cx + outerRadius * FastMath.cos(angle2), cy + outerRadius * FastMath.sin(angle2), depth)
            val inner1 = Vector3f(cx + innerRadius * FastMath.cos(angle1), cy + innerRadius * FastMath.sin(angle1), depth)
            val inner2 = Vector3f(cx + innerRadius * FastMath.cos(angle2), cy + innerRadius * FastMath.sin(angle2), depth)

            createQuad(node, material, outer1, outer2, inner2, inner1)
        }
    }

    /**
     * Ten vertices, 36 degrees apart, alternate between size (even i) and 0.4·size (odd i). The
     * -π/2 offset puts vertex 0 straight below the center, at cy - size.
     */
    private fun createStar(node: Node, material: Material, cx: Float, cy: Float, size: Float, z: Float) {
        val points = 5
        val innerRadius = size * 0.4f
        val vertices = mutableListOf<Vector3f>()

        for (i in 0 until points * 2) {
            val angle = (i.toFloat() / (points * 2)) * FastMath.TWO_PI - FastMath.PI / 2
            val radius = if (i % 2 == 0) size else innerRadius
            vertices.add(Vector3f(cx + radius * FastMath.cos(angle), cy + radius * FastMath.sin(angle), z))
        }

        // Создаём звезду как веер треугольников
        val center = Vector3f(cx, cy, z)
        for (i in vertices.indices) {
            // The modulo wraps the last triangle back to vertex 0, closing the fan.
            createTriangle(node, material, center, vertices[i], vertices[(i + 1) % vertices.size])
        }
    }

    /**
     * p1 and p2 form the bottom edge at cy and p3 and p4 the top at cy + height, all at z 0.
     */
    private fun createTrapezoid(node: Node, material: Material, cx: Float, cy: Float,
                                bottomWidth: Float, topWidth: Float, height: Float, depth: Float) {
        val p1 = Vector3f(cx - bottomWidth/2, cy, 0f)
        val p2 = Vector3f(cx + bottomWidth/2, cy, 0f)
        val p3 = Vector3f(cx + topWidth/2, cy + height, 0f)
        val p4 = Vector3f(cx - topWidth/2, cy + height, 0f)

        createQuad(node, material, p1, p2, p3, p4)
    }

    /**
     * A band between radius and radius - width, split into 10 steps of sweepAngle/10, always at z
     * 0.04.
     */
    private fun createArc(node: Node, material: Material, cx: Float, cy: Float,
                          radius: Float, startAngle: Float, sweepAngle: Float, width: Float) {
        val segments = 10
        for (i in 0 until segments) {
            val a1 = startAngle + (i.toFloat() / segments) * sweepAngle
            val a2 = startAngle + ((i + 1).toFloat() / segments) * sweepAngle

            val outer1 = Vector3f(cx + radius * FastMath.cos(a1), cy + radius * FastMath.sin(a1), 0.04f)
            val outer2 = Vector3f(cx + radius * FastMath.cos(a2), cy + radius * FastMath.sin(a2), 0.04f)
            val inner1 = Vector3f(cx + (radius - width) * FastMath.cos(a1), cy + (radius - width) * FastMath.sin(a1), 0.04f)
            val inner2 = Vector3f(cx + (radius - width) * FastMath.cos(a2), cy + (radius - width) * FastMath.sin(a2), 0.04f)

            createQuad(node, material, outer1, outer2, inner2, inner1)
        }
    }

    /**
     * Axis-aligned rectangle with its lower-left corner at (x, y) and its corners given
     * counterclockwise.
     */
    private fun createQuadSimple(node: Node, material: Material, x: Float, y: Float,
                                 width: Float, height: Float, z: Float) {
        val p1 = Vector3f(x, y, z)
        val p2 = Vector3f(x + width, y, z)
        val p3 = Vector3f(x + width, y + height, z)
        val p4 = Vector3f(x, y + height, z)
        createQuad(node, material, p1, p2, p3, p4)
    }

    private fun createTriangle(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f) {
        // With p3 passed twice, the quad's second triangle uses p1, p3, p3 and has no area, so
        // only p1, p2, p3 show.
        createQuad(node, material, p1, p2, p3, p3)
    }

    /**
     * Uses jME's Quad only for its four vertices and its index order (0,1,2 and 0,2,3), then
     * replaces the position buffer with the given corners; p1 to p4 must therefore go around the
     * shape in order.
     */
    private fun createQuad(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f, p4: Vector3f) {
        val quad = Quad(1f, 1f)
        val geom = Geometry("quad", quad)
        // The mesh bound is not recomputed after the positions change; CullHint.Never keeps the
        // geometry drawn regardless of that bound.
        geom.cullHint = Spatial.CullHint.Never
        geom.material = material

        val mesh = geom.mesh
        // Four corners times three components, laid out as x, y, z per corner.
        val positions = FloatArray(4 * 3)
        positions[0] = p1.x; positions[1] = p1.y; positions[2] = p1.z
        positions[3] = p2.x; positions[4] = p2.y; positions[5] = p2.z
        positions[6] = p3.x; positions[7] = p3.y; positions[8] = p3.z
        positions[9] = p4.x; positions[10] = p4.y; positions[11] = p4.z

        mesh.setBuffer(VertexBuffer.Type.Position, 3, positions)
        node.attachChild(geom)
    }
}
