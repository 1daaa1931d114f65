/*
 * Draws one randomly chosen hockey picture (a puck, two crossed sticks or a skate) into the given
 * node as flat colored shapes in the x–y plane. render picks the picture, and each picture method
 * builds it from rect, disc, starShape, thickLine and triangle, all of which end in quad. quad
 * attaches one new Geometry per shape, so a picture becomes many child geometries sharing a few
 * materials made for that picture. Small z offsets layer overlapping parts. The random generator
 * passed to the superclass drives both the picture choice and the color picks.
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

class HockeyRenderer(
  random: Random,
  private val assetManager: AssetManager
) : FloatingObjectRenderer(random) {

  companion object {
    private val STICK_COLORS = listOf(
      ColorRGBA(0.55f, 0.35f, 0.2f, 1f),
      ColorRGBA(0.12f, 0.12f, 0.15f, 1f),
      ColorRGBA(0.85f, 0.2f, 0.2f, 1f),
      ColorRGBA(0.2f, 0.4f, 0.85f, 1f)
    )

    private val SKATE_BOOT_COLORS = listOf(
      ColorRGBA(0.1f, 0.1f, 0.12f, 1f),
      ColorRGBA(0.95f, 0.95f, 0.95f, 1f),
      ColorRGBA(0.65f, 0.2f, 0.2f, 1f),
      ColorRGBA(0.2f, 0.3f, 0.6f, 1f)
    )
  }

  override fun getDisplayName(): String = "Hockey"

  override fun render(node: Node) {
    // nextInt(3) gives 0, 1 or 2 with equal odds, so each picture appears about a third of the
    // time.
    when (random.nextInt(3)) {
      0 -> renderPuck(node)
      1 -> renderCrossedSticks(node)
      else -> renderSkate(node)
    }
  }

  private fun renderPuck(node: Node) {
    val body = material(ColorRGBA(0.1f, 0.1f, 0.12f, 1f))
    val highlight = material(ColorRGBA(0.35f, 0.35f, 0.4f, 1f))
    val logo = material(ColorRGBA(0.85f, 0.75f, 0.2f, 1f))

    val w = 0.55f
    val h = 0.18f

    // The rectangle spans (-0.55,-0.18) to (0.55,0.18). The two discs of radius h centered on its
    // short ends round them off into a stadium outline.
    rect(node, body, -w, -h, w * 2f, h * 2f, 0f)
    disc(node, body, -w, 0f, h, 12, 0f)
    disc(node, body, w, 0f, h, 12, 0f)
    // Highlight strip from y = 0.099 to 0.139, just below the top edge, at z 0.01 so it lies over
    // the body.
    rect(node, highlight, -w, h * 0.55f, w * 2f, 0.04f, 0.01f)

    starShape(node, logo, 0f, 0f, 0.08f, 5, 0.02f)
  }

  private fun renderCrossedSticks(node: Node) {
    val shaftColor = STICK_COLORS.pick()
    val shaft = material(shaftColor)
    val tape = material(ColorRGBA(0.08f, 0.08f, 0.08f, 1f))
    // The blade uses the shaft color scaled to 70%, so it always matches the chosen stick but
    // darker.
    val blade = material(ColorRGBA(shaftColor.r * 0.7f, shaftColor.g * 0.7f, shaftColor.b * 0.7f, 1f))

    // Angle of each stick from horizontal, in radians
    val spread = 0.6911504f

    // The sticks mirror each other about the x axis, and the first is at z 0.01 so it crosses over
    // the second.
    stick(node, shaft, tape, blade, spread, 0.01f)
    stick(node, shaft, tape, blade, -spread, 0.0f)
  }

  private fun stick(
    node: Node,
    shaft: Material,
    tape: Material,
    blade: Material,
    angle: Float,
    zOffset: Float
  ) {
    val length = 1.3f
    val width = 0.08f

    // Along the unrotated stick, the shaft runs from x = -0.52 to 0.78. Rotating both ends by the
    // same angle tilts the whole stick.
    val (startX, startY) = rotate(-length * 0.4f, 0f, angle)
    val (endX, endY) = rotate(length * 0.6f, 0f, angle)
    thickLine(node, shaft, startX, startY, endX, endY, width, zOffset)

    // Grip tape covers -0.52 to -0.325 at the handle end. It is 10% wider than the shaft and 0.005
    // in front so the shaft edges stay hidden.
    val tapeStart = rotate(-length * 0.4f, 0f, angle)
    val tapeEnd = rotate(-length * 0.25f, 0f, angle)
    thickLine(node, tape, tapeStart.first, tapeStart.second, tapeEnd.first, tapeEnd.second, width * 1.1f, zOffset + 0.005f)

    val start = rotate(length * 0.6f, 0f, angle)
    // The blade bends off the shaft end, going 0.3 further and dropping 0.15 before rotation.
    val mid = rotate(length * 0.6f + 0.3f, -0.15f, angle)
    thickLine(node, blade, start.first, start.second, mid.first, mid.second, 0.12f, zOffset + 0.005f)
  }

  private fun renderSkate(node: Node) {
    val bootColor = SKATE_BOOT_COLORS.pick()
    val boot = material(bootColor)
    val lace = material(ColorRGBA(0.15f, 0.15f, 0.15f, 1f))
    val metal = material(ColorRGBA(0.78f, 0.82f, 0.88f, 1f))
    val metalDark = material(ColorRGBA(0.5f, 0.55f, 0.65f, 1f))

    // Boot outline (side view)
    quad(
      node, boot,
      Vector3f(-0.45f, -0.05f, 0f),
      Vector3f(0.5f, -0.05f, 0f),
      Vector3f(0.4f, 0.35f, 0f),
      Vector3f(-0.45f, 0.5f, 0f)
    )
    // A narrower heel and back piece overlaps the rear of the boot.
    quad(
      node, boot,
      Vector3f(-0.55f, -0.05f, 0f),
      Vector3f(-0.35f, -0.05f, 0f),
      Vector3f(-0.4f, 0.45f, 0f),
      Vector3f(-0.5f, 0.5f, 0f)
    )

    for (i in 0 until 4) {
      // Four lace crosses at y = 0.08, 0.16, 0.24 and 0.32. Each is two lines crossing as an X
      // between x -0.2 and 0.15.
      val y = 0.08f + i * 0.08f
      thickLine(node, lace, -0.2f, y, 0.15f, y + 0.05f, 0.02f, 0.01f)
      thickLine(node, lace, 0.15f, y, -0.2f, y + 0.05f, 0.02f, 0.01f)
    }

    // The dark holder fills y -0.12 to -0.05, meeting the boot bottom. The runner and toe tip
    // below it sit at z 0.02.
    rect(node, metalDark, -0.45f, -0.12f, 0.9f, 0.07f, 0.01f)
    quad(
      node, metal,
      Vector3f(-0.55f, -0.18f, 0.02f),
      Vector3f(0.55f, -0.18f, 0.02f),
      Vector3f(0.5f, -0.14f, 0.02f),
      Vector3f(-0.5f, -0.14f, 0.02f)
    )
    triangle(
      node, metal,
      Vector3f(0.55f, -0.18f, 0.02f),
      Vector3f(0.65f, -0.14f, 0.02f),
      Vector3f(0.5f, -0.14f, 0.02f)
    )
  }

  /**
   * Picks a uniformly random element. An empty list would make nextInt throw.
   */
  private fun <T> List<T>.pick(): T = this[random.nextInt(size)]

  /**
   * Standard counter-clockwise 2D rotation about the origin; for example, rotate(1, 0, a) gives
   * (cos a, sin a).
   */
  private fun rotate(x: Float, y: Float, angle: Float): Pair<Float, Float> {
    val cos = FastMath.cos(angle)
    val sin = FastMath.sin(angle)
    return (x * cos - y * sin) to (x * sin + y * cos)
  }

  private fun material(color: ColorRGBA): Material {
    return Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md").apply {
      setColor("Color", color)
    }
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

  private fun disc(node: Node, material: Material, cx: Float, cy: Float, r: Float, segments: Int, z: Float) {
    val center = Vector3f(cx, cy, z)
    // segments + 1 points are made, and the last (t = 2π) repeats the first, which closes the fan.
    // 12 segments give 12 triangles.
    val points = (0..segments).map { i ->
      val t = i.toFloat() / segments * FastMath.TWO_PI
      Vector3f(cx + r * FastMath.cos(t), cy + r * FastMath.sin(t), z)
    }
    for (i in 0 until points.size - 1) {
      triangle(node, material, center, points[i], points[i + 1])
    }
  }

  private fun starShape(
    node: Node, material: Material, cx: Float, cy: Float,
    outerR: Float, points: Int, z: Float
  ) {
    val innerR = outerR * 0.4f
    // Vertices alternate outer and inner radius (inner is 40% of outer). The first tip is at -π/2,
    // straight below the center. 5 points give 10 vertices and 10 triangles, and the modulo joins
    // the last vertex to the first.
    val coords = (0 until points * 2).map { i ->
      val r = if (i % 2 == 0) outerR else innerR
      val a = i.toFloat() / (points * 2) * FastMath.TWO_PI - FastMath.HALF_PI
      Vector3f(cx + r * FastMath.cos(a), cy + r * FastMath.sin(a), z)
    }
    val center = Vector3f(cx, cy, z)
    for (i in coords.indices) {
      triangle(node, material, center, coords[i], coords[(i + 1) % coords.size])
    }
  }

  private fun thickLine(
    node: Node, material: Material,
    x1: Float, y1: Float, x2: Float, y2: Float,
    width: Float, z: Float = 0f
  ) {
    val dx = x2 - x1
    val dy = y2 - y1
    val len = FastMath.sqrt(dx * dx + dy * dy)
    // (nx, ny) is the unit perpendicular scaled to half the width. For (0,0)→(1,0) with width 0.1,
    // it is (0, 0.05), giving corners (0,0.05), (0,-0.05), (1,-0.05), (1,0.05).
    val nx = -dy / len * width / 2f
    val ny = dx / len * width / 2f
    quad(
      node, material,
      Vector3f(x1 + nx, y1 + ny, z),
      Vector3f(x1 - nx, y1 - ny, z),
      Vector3f(x2 - nx, y2 - ny, z),
      Vector3f(x2 + nx, y2 + ny, z)
    )
  }

  private fun triangle(node: Node, material: Material, p1: Vector3f, p2: Vector3f, p3: Vector3f) {
    // Repeating p3 as the fourth corner makes Quad's second triangle zero-area, so only p1-p2-p3
    // shows.
    quad(node, material, p1, p2, p3, p3)
  }

  private fun quad(
    node: Node, material: Material,
    p1: Vector3f, p2: Vector3f, p3: Vector3f, p4: Vector3f
  ) {
    // Only the positions of the 1×1 Quad are replaced. Its index order and texture coordinates
    // stay as they are.
    Geometry("quad", Quad(1f, 1f)).apply {
      // The mesh bound is still the original 1×1 Quad's, so disabling culling keeps shapes drawn
      // wherever their real positions lie.
      cullHint = Spatial.CullHint.Never
      this.material = material
      // Face culling is turned off so shapes show whichever way their corners wind.
      material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
      mesh.setBuffer(
        VertexBuffer.Type.Position, 3,
        floatArrayOf(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, p4.x, p4.y, p4.z)
      )
      node.attachChild(this)
    }
  }
}
