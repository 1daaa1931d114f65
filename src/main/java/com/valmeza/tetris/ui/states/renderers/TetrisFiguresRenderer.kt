/*
 * Picks a random figure type and one of its shapes, then builds a small 3D slab under the given
 * node for each filled cell of that shape. Control runs from render to renderFigure, which walks
 * the grid through iterateOverShape, then to renderCell. renderCell adds front and back quads,
 * calls addSideQuad for four walls and calls renderCellBorder for an offset node. Face culling is
 * switched off on the Material objects that materialStore returns, so the setting holds for every
 * geometry that uses those objects.
 */
package com.valmeza.tetris.ui.states.renderers

import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.FigureShape
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.ui.MaterialStore
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.VertexBuffer
import com.jme3.scene.shape.Quad
import java.util.Random

/**
 * Renders Tetris figures using materials from MaterialStore.
 */
class TetrisFiguresRenderer(
    random: Random,
    private val figureTypes: List<FigureType>,
    private val figures: List<FigureThe>,
    private val materialStore: MaterialStore
) : FloatingObjectRenderer(random) {

    companion object {
        /**
         * Each grid step is 0.5 world units, so cell (2, 1) is placed at x = 1.0, y = 0.5.
         */
        private const val CELL_SIZE = 0.5f
    }

    override fun getDisplayName(): String = "Tetris Figures"

    override fun render(node: Node) {
        val figureType = figureTypes[random.nextInt(figureTypes.size)]
        // If no figure has the drawn type, nothing is added to the node; if several match, the
        // first one is used.
        val figure = figures.firstOrNull { it.type == figureType } ?: return
        val shapeIndex = random.nextInt(figure.shapes.size)
        renderFigure(node, figure.shapes[shapeIndex], figureType)
    }

    private fun renderFigure(node: Node, shape: FigureShape, type: FigureType) {
        val material = materialStore.getMaterial(type)
        val borderMaterial = materialStore.getBackMaterial(type)
        // Only true cells become geometry, so false cells leave gaps in the drawn shape.
        iterateOverShape(shape) { coo, value ->
            if (value) {
                renderCell(node, coo, material, borderMaterial, CELL_SIZE)
            }
        }
    }

    private fun renderCell(node: Node, coo: Coo, material: Material, borderMaterial: Material, cellSize: Float) {
        // The slab is 0.4 of a cell deep: with 0.5 that is 0.2, so the back face sits at z = -0.2.
        val cellDepth = cellSize * 0.4f

        // Front quad
        val frontQuad = Quad(cellSize, cellSize)
        val frontGeom = Geometry("cell_front_${coo.x}_${coo.y}", frontQuad)
        frontGeom.cullHint = Spatial.CullHint.Never
        // Culling is off so the front quad shows from both sides; the back quad uses the same
        // material and depends on this setting.
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off
        frontGeom.material = material
        frontGeom.setLocalTranslation(coo.x * cellSize, coo.y * cellSize, 0f)

        // Back quad
        val backQuad = Quad(cellSize, cellSize)
        val backGeom = Geometry("cell_back_${coo.x}_${coo.y}", backQuad)
        backGeom.cullHint = Spatial.CullHint.Never
        backGeom.material = material
        backGeom.setLocalTranslation(coo.x * cellSize, coo.y * cellSize, -cellDepth)

        // Side faces
        val h = cellSize
        // The corners are cell-local, with x and y running from 0 to h and z from 0 to -cellDepth;
        // addSideQuad moves them to the cell's position.
        addSideQuad(node, coo, borderMaterial,
            Vector3f(0f, h, 0f), Vector3f(h, h, 0f),
            Vector3f(h, h, -cellDepth), Vector3f(0f, h, -cellDepth), "top")
        addSideQuad(node, coo, borderMaterial,
            Vector3f(h, 0f, 0f), Vector3f(h, h, 0f),
            Vector3f(h, h, -cellDepth), Vector3f(h, 0f, -cellDepth), "right")
        addSideQuad(node, coo, borderMaterial,
            Vector3f(0f, 0f, 0f), Vector3f(h, 0f, 0f),
            Vector3f(h, 0f, -cellDepth), Vector3f(0f, 0f, -cellDepth), "bottom")
        addSideQuad(node, coo, borderMaterial,
            Vector3f(0f, 0f, 0f), Vector3f(0f, h, 0f),
            Vector3f(0f, h, -cellDepth), Vector3f(0f, 0f, -cellDepth), "left")

        node.attachChild(frontGeom)
        node.attachChild(backGeom)
        renderCellBorder(node, coo, cellSize, borderMaterial)
    }

    private fun addSideQuad(node: Node, coo: Coo, material: Material,
                            p1: Vector3f, p2: Vector3f, p3: Vector3f, p4: Vector3f,
                            side: String) {
        // The 1×1 size is discarded once the positions are replaced, but the Quad's index order of
        // triangles 0-1-2 and 0-2-3 is kept. For that reason p1 to p4 must go around the rectangle
        // in order.
        val quad = Quad(1f, 1f)
        val geom = Geometry("cell_side_${side}_${coo.x}_${coo.y}", quad)
        geom.cullHint = Spatial.CullHint.Never
        geom.material = material
        material.additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off

        val mesh = geom.mesh
        val positions = floatArrayOf(
            p1.x, p1.y, p1.z,
            p2.x, p2.y, p2.z,
            p3.x, p3.y, p3.z,
            p4.x, p4.y, p4.z
        )
        mesh.setBuffer(VertexBuffer.Type.Position, 3, positions)
        // Steps by CELL_SIZE, like the front and back quads.
        geom.setLocalTranslation(coo.x * CELL_SIZE, coo.y * CELL_SIZE, 0f)
        node.attachChild(geom)
    }

    private fun renderCellBorder(node: Node, coo: Coo, cellSize: Float, material: Material) {
        val lineOffset = 0.01f
        val borderNode = Node("border_${coo.x}_${coo.y}")
        // The node sits 0.01 in front of the front face at z = 0, and no children are attached to
        // it here.
        borderNode.setLocalTranslation(coo.x * cellSize, coo.y * cellSize, lineOffset)
        node.attachChild(borderNode)
    }

    private fun iterateOverShape(shape: FigureShape, callback: (Coo, Boolean) -> Unit) {
        val shapeArray = shape.shape
        // y is the row index and x the column, and both map straight to world axes, so row 0 is
        // drawn at the lowest y.
        for (y in shapeArray.indices) {
            val line = shapeArray[y]
            for (x in line.indices) {
                callback(Coo(x, y), line[x])
            }
        }
    }
}
