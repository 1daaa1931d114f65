/*
 * Builds one randomly chosen snowflake out of thin 3D slabs and attaches it to a scene node.
 * render picks a tint and one of five layouts, and each layout works out arm and side-branch
 * segments in the XY plane. Each segment goes to createSnowflakeBranch and each layout finishes
 * with one center polygon from createSnowflakeCenter. Both turn their outline into a prism that
 * runs from z=0 back to z=-depth and emit every face through createQuad, which attaches one
 * Geometry per face. The two Materials are made once per render call and shared by every face, so
 * a render-state change on either reaches all faces that use it.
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
 * The constructor's random is handed to FloatingObjectRenderer, and the random read in render
 * comes from that base class rather than from a property here.
 */
class SnowflakesRenderer(
    random: Random,
    private val assetManager: AssetManager
) : FloatingObjectRenderer(random) {
    override fun getDisplayName(): String = "Snowflakes"

    /**
     * Each call adds new geometries to node and removes none, so calling it twice on the same node
     * stacks two snowflakes. Only the blue channel of the fill colour varies, while the border
     * colour is fixed.
     */
    override fun render(node: Node) {
        // Create different pastel blue-white tints for variation
        val blueVariation = 0.85f + random.nextFloat() * 0.15f
        // Unshaded materials ignore lighting, so depth shows only through the darker border colour
        // on the side faces.
        val snowMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        snowMaterial.setColor("Color", ColorRGBA(0.9f, 0.95f, blueVariation, 1.0f))
        
        // Border material - slightly darker for depth
        val borderMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        borderMaterial.setColor("Color", ColorRGBA(0.7f, 0.75f, 0.8f, 1.0f))
        
        // Randomly choose one snowflake pattern
        val patternType = random.nextInt(5)
        // nextInt(5) returns 0 to 4, so every branch of the when can be chosen and none is left
        // unmatched.
        when (patternType) {
            0 -> renderClassicSnowflake(node, snowMaterial, borderMaterial)
            1 -> renderDendriticSnowflake(node, snowMaterial, borderMaterial)
            2 -> renderSimpleSnowflake(node, snowMaterial, borderMaterial)
            3 -> renderFernSnowflake(node, snowMaterial, borderMaterial)
            4 -> renderStellarSnowflake(node, snowMaterial, borderMaterial)
        }
    }

    /**
     * Six arms at 0°, 60° … 300°, each 1.5 long. Each arm gets two pairs of side branches 0.3 long
     * at ±45°, placed 0.5 and 1.0 along the arm, which makes 30 branch prisms and a hexagonal
     * center.
     */
    private fun renderClassicSnowflake(node: Node, snowMaterial: Material, borderMaterial: Material) {
        // Classic 6-pointed snowflake with main branches and smaller side branches
        val mainLength = 1.5f
        val mainWidth = 0.15f
        val depth = 0.1f
        
        // 6 main branches at 60-degree intervals
        for (i in 0..5) {
            val angle = i * 60f * FastMath.DEG_TO_RAD
            val dx = FastMath.cos(angle)
            val dy = FastMath.sin(angle)
            
            // Main branch
            val startX = 0f
            val startY = 0f
            val endX = dx * mainLength
            val endY = dy * mainLength
            
            createSnowflakeBranch(node, snowMaterial, borderMaterial, 
                Vector3f(startX, startY, 0f), Vector3f(endX, endY, 0f), mainWidth, depth)
            
            // Side branches at various positions
            val branchPositions = listOf(0.5f, 1.0f)
            for (pos in branchPositions) {
                // The side branch starts on the arm's centre line at distance pos from the origin.
                // For i=0 and pos 1.0 it starts at (1,0) and ends near (1.212, ±0.212).
                val branchStartX = dx * pos
                val branchStartY = dy * pos
                
                // Two side branches per position
                val branchLength = 0.3f
                val branchAngles = listOf(angle + FastMath.PI / 4, angle - FastMath.PI / 4)
                for (branchAngle in branchAngles) {
                    val bdx = FastMath.cos(branchAngle)
                    val bdy = FastMath.sin(branchAngle)
                    
                    val branchEndX = branchStartX + bdx * branchLength
                    val branchEndY = branchStartY + bdy * branchLength
                    
                    createSnowflakeBranch(node, snowMaterial, borderMaterial,
                        Vector3f(branchStartX, branchStartY, 0f),
                        Vector3f(branchEndX, branchEndY, 0f), mainWidth * 0.6f, depth)
                }
            }
        }
        
        // Center hexagon
        createSnowflakeCenter(node, snowMaterial, borderMaterial, 0.2f, depth, 6)
    }

    /**
     * Six arms 1.6 long, each with four pairs of side branches at ±50°. The pairs sit at 0.35,
     * 0.7, 1.05 and 1.4 along the arm and shrink to 0.30, 0.25, 0.20 and 0.15 long. That makes 54
     * branch prisms.
     */
    private fun renderDendriticSnowflake(node: Node, snowMaterial: Material, borderMaterial: Material) {
        // More intricate with branching side arms
        val mainLength = 1.6f
        val mainWidth = 0.12f
        val depth = 0.1f
        
        for (i in 0..5) {
            val angle = i * 60f * FastMath.DEG_TO_RAD
            val dx = FastMath.cos(angle)
            val dy = FastMath.sin(angle)
            
            // Main branch
            createSnowflakeBranch(node, snowMaterial, borderMaterial,
                Vector3f(0f, 0f, 0f), Vector3f(dx * mainLength, dy * mainLength, 0f), mainWidth, depth)
            
            // Multiple side pairs
            for (level in 1..4) {
                val pos = level * 0.35f
                val branchStartX = dx * pos
                val branchStartY = dy * pos
                
                // The length stays positive for every level from 1 to 4 (0.15 at level 4), so no
                // side branch collapses to zero length.
                val branchLength = (0.35f - level * 0.05f)
                val sideAngle = FastMath.PI * 50f / 180f
                
                // Left side branch
                val leftAngle = angle + sideAngle
                val leftDx = FastMath.cos(leftAngle)
                val leftDy = FastMath.sin(leftAngle)
                createSnowflakeBranch(node, snowMaterial, borderMaterial,
                    Vector3f(branchStartX, branchStartY, 0f),
                    Vector3f(branchStartX + leftDx * branchLength, branchStartY + leftDy * branchLength, 0f),
                    mainWidth * 0.5f, depth)
                
                // Right side branch
                val rightAngle = angle - sideAngle
                val rightDx = FastMath.cos(rightAngle)
                val rightDy = FastMath.sin(rightAngle)
                createSnowflakeBranch(node, snowMaterial, borderMaterial,
                    Vector3f(branchStartX, branchStartY, 0f),
                    Vector3f(branchStartX + rightDx * branchLength, branchStartY + rightDy * branchLength, 0f),
                    mainWidth * 0.5f, depth)
            }
        }
        
        createSnowflakeCenter(node, snowMaterial, borderMaterial, 0.15f, depth, 6)
    }

    /**
     * Six arms 1.4 long, each with one pair of spurs 0.4 long at ±60°, starting at 0.98 (70% of
     * the arm) from the center. The center is the widest of the five layouts at radius 0.25.
     */
    private fun renderSimpleSnowflake(node: Node, snowMaterial: Material, borderMaterial: Material) {
        // Simple 6-pointed star
        val length = 1.4f
        val width = 0.18f
        val depth = 0.1f
        
        for (i in 0..5) {
            val angle = i * 60f * FastMath.DEG_TO_RAD
            val dx = FastMath.cos(angle)
            val dy = FastMath.sin(angle)
            
            // Main crystal branch
            createSnowflakeBranch(node, snowMaterial, borderMaterial,
                Vector3f(0f, 0f, 0f), Vector3f(dx * length, dy * length, 0f), width, depth)
            
            // Two small side spurs near the tip
            val spurPos = length * 0.7f
            val spurStartX = dx * spurPos
            val spurStartY = dy * spurPos
            val spurLength = 0.4f
            
            val spurAngles = listOf(angle + FastMath.PI * 60f / 180f, angle - FastMath.PI * 60f / 180f)
            for (spurAngle in spurAngles) {
                val sdx = FastMath.cos(spurAngle)
                val sdy = FastMath.sin(spurAngle)
                createSnowflakeBranch(node, snowMaterial, borderMaterial,
                    Vector3f(spurStartX, spurStartY, 0f),
                    Vector3f(spurStartX + sdx * spurLength, spurStartY + sdy * spurLength, 0f),
                    width * 0.7f, depth)
            }
        }
        
        createSnowflakeCenter(node, snowMaterial, borderMaterial, 0.25f, depth, 6)
    }

    /**
     * Six stems 1.5 long, each with five single side branches 0.25 long. The branches start at
     * 0.3, 0.55, 0.8, 1.05 and 1.3 along the stem and alternate sides.
     */
    private fun renderFernSnowflake(node: Node, snowMaterial: Material, borderMaterial: Material) {
        // Fern-like branching pattern
        val length = 1.5f
        val width = 0.13f
        val depth = 0.1f
        
        for (i in 0..5) {
            val angle = i * 60f * FastMath.DEG_TO_RAD
            val dx = FastMath.cos(angle)
            val dy = FastMath.sin(angle)
            
            // Main stem
            createSnowflakeBranch(node, snowMaterial, borderMaterial,
                Vector3f(0f, 0f, 0f), Vector3f(dx * length, dy * length, 0f), width, depth)
            
            // Alternating side branches
            for (level in 0..4) {
                val pos = 0.3f + level * 0.25f
                val branchStartX = dx * pos
                val branchStartY = dy * pos
                
                val branchLength = 0.25f
                val sideAngle = FastMath.PI * 55f / 180f
                
                // Alternate left and right
                val branchAngle = if (level % 2 == 0) angle + sideAngle else angle - sideAngle
                val bdx = FastMath.cos(branchAngle)
                val bdy = FastMath.sin(branchAngle)
                
                createSnowflakeBranch(node, snowMaterial, borderMaterial,
                    Vector3f(branchStartX, branchStartY, 0f),
                    Vector3f(branchStartX + bdx * branchLength, branchStartY + bdy * branchLength, 0f),
                    width * 0.5f, depth)
            }
        }
        
        createSnowflakeCenter(node, snowMaterial, borderMaterial, 0.18f, depth, 6)
    }

    /**
     * The only layout that is not six-fold: eight arms 45° apart, 1.7 long. Each has a pair of
     * spurs 0.5 long at ±35°, starting at 1.105 (65% of the arm). The center polygon also gets 8
     * sides so it lines up with the arms.
     */
    private fun renderStellarSnowflake(node: Node, snowMaterial: Material, borderMaterial: Material) {
        // 8-pointed stellar crystal
        val length = 1.7f
        val width = 0.14f
        val depth = 0.1f
        
        for (i in 0..7) {
            val angle = i * 45f * FastMath.DEG_TO_RAD
            val dx = FastMath.cos(angle)
            val dy = FastMath.sin(angle)
            
            // Main point
            createSnowflakeBranch(node, snowMaterial, borderMaterial,
                Vector3f(0f, 0f, 0f), Vector3f(dx * length, dy * length, 0f), width, depth)
            
            // Side spurs
            val spurPos = length * 0.65f
            val spurStartX = dx * spurPos
            val spurStartY = dy * spurPos
            val spurLength = 0.5f
            
            val spurAngles = listOf(angle + FastMath.PI * 35f / 180f, angle - FastMath.PI * 35f / 180f)
            for (spurAngle in spurAngles) {
                val sdx = FastMath.cos(spurAngle)
                val sdy = FastMath.sin(spurAngle)
                createSnowflakeBranch(node, snowMaterial, borderMaterial,
                    Vector3f(spurStartX, spurStartY, 0f),
                    Vector3f(spurStartX + sdx * spurLength, spurStartY + sdy * spurLength, 0f),
                    width * 0.6f, depth)
            }
        }
        
        createSnowflakeCenter(node, snowMaterial, borderMaterial, 0.22f, depth, 8)
    }

    /**
     * Turns a segment into a rectangular prism with 6 quads. Example: start (0,0,0), end
     * (1.5,0,0), width 0.15 gives perpendicular (0,1,0) and top corners (0,0.075), (0,-0.075),
     * (1.5,-0.075), (1.5,0.075) at z=0, with the same four repeated at z=-0.1.
     */
    private fun createSnowflakeBranch(
        node: Node,
        material: Material,
        borderMaterial: Material,
        start: Vector3f,
        end: Vector3f,
        width: Float,
        depth: Float
    ) {
        val direction = end.subtract(start)
        // Rotating the direction 90° in the XY plane and normalising makes the width independent
        // of the segment's length. The z of start and end is ignored for this, so the prism always
        // lies flat in XY.
        val perpendicular = Vector3f(-direction.y, direction.x, 0f).normalizeLocal()
        val halfWidth = width / 2
        
        // Top face corners
        val topP1 = start.add(perpendicular.mult(halfWidth))
        val topP2 = start.add(perpendicular.mult(-halfWidth))
        val topP3 = end.add(perpendicular.mult(-halfWidth))
        val topP4 = end.add(perpendicular.mult(halfWidth))
        
        // Bottom face corners (recessed into Z)
        val bottomP1 = topP1.add(0f, 0f, -depth)
        val bottomP2 = topP2.add(0f, 0f, -depth)
        val bottomP3 = topP3.add(0f, 0f, -depth)
        val bottomP4 = topP4.add(0f, 0f, -depth)
        
        // Create top face (solid color, front)
        createQuad(node, material, topP1, topP2, topP3, topP4)
        
        // Create bottom face (solid color, back)
        createQuad(node, material, bottomP1, bottomP2, bottomP3, bottomP4)
        
        // Create border around the face edges
        // Side 1 (P1 to P4)
        createQuad(node, borderMaterial, topP1, topP4, bottomP4, bottomP1)
        
        // Side 2 (P3 to P4)
        createQuad(node, borderMaterial, topP4, topP3, bottomP3, bottomP4)
        
        // Side 3 (P2 to P3)
        createQuad(node, borderMaterial, topP3, topP2, bottomP2, bottomP3)
        
        // Side 4 (P1 to P2)
        createQuad(node, borderMaterial, topP2, topP1, bottomP1, bottomP2)
    }

    /**
     * Places numSides points on a circle of the given radius, starting at angle 0, so for 6 sides
     * they fall on the same directions as the arms. It then fills the front and back and wraps the
     * rim in border-coloured side quads.
     */
    private fun createSnowflakeCenter(
        node: Node,
        material: Material,
        borderMaterial: Material,
        radius: Float,
        depth: Float,
        numSides: Int
    ) {
        val points = mutableListOf<Vector3f>()
        // For numSides 6 the step is 60° and for 8 it is 45°, matching the arm spacing of the
        // layouts that call this.
        val angleStep = 360f / numSides
        
        for (i in 0 until numSides) {
            val angle = i * angleStep * FastMath.DEG_TO_RAD
            val x = FastMath.cos(angle) * radius
            val y = FastMath.sin(angle) * radius
            points.add(Vector3f(x, y, 0f))
        }
        
        // Create center polygon top face (from center to perimeter)
        for (i in 0 until numSides - 1) {
            // Top face
            createQuad(node, material, Vector3f(0f, 0f, 0f), points[i], points[i + 1], points[0])
            
            // Bottom face
            val bottomCenter = Vector3f(0f, 0f, -depth)
            val bottomP = points[i].add(0f, 0f, -depth)
            val bottomNext = points[i + 1].add(0f, 0f, -depth)
            val bottomFirst = points[0].add(0f, 0f, -depth)
            createQuad(node, material, bottomCenter, bottomP, bottomNext, bottomFirst)
        }
        
        // Create perimeter border
        for (i in 0 until numSides) {
            // The modulo wraps the last point back to the first (for 6 sides, i=5 pairs with 0),
            // which closes the rim. That is why this loop runs numSides times while the fill loop
            // runs one fewer.
            val next = (i + 1) % numSides
            val topP1 = points[i]
            val topP2 = points[next]
            val bottomP1 = points[i].add(0f, 0f, -depth)
            val bottomP2 = points[next].add(0f, 0f, -depth)
            
            // Create side face
            createQuad(node, borderMaterial, topP1, topP2, bottomP2, bottomP1)
        }
    }

    /**
     * Reuses a 1x1 jME Quad and replaces only its positions. The index buffer it already has
     * splits the four points into two triangles, so v1 to v4 must be given in order around the
     * edge.
     */
    private fun createQuad(
        node: Node,
        material: Material,
        v1: Vector3f,
        v2: Vector3f,
        v3: Vector3f,
        v4: Vector3f
    ) {
        val quad = Quad(1f, 1f)
        quad.setBuffer(
            VertexBuffer.Type.Position, 3, floatArrayOf(
                v1.x, v1.y, v1.z,
                v2.x, v2.y, v2.z,
                v3.x, v3.y, v3.z,
                v4.x, v4.y, v4.z
            )
        )
        val geometry = Geometry("quad", quad)
        // Never keeps the face from being dropped by frustum culling, whatever bound the mesh
        // carries after its positions are replaced.
        geometry.setCullHint(Spatial.CullHint.Never)
        geometry.material = material
        // Render both sides of the quad
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        node.attachChild(geometry)
    }
}
