/*
 * Draws round on-screen buttons into the GUI node and records them in buttons. drawButton attaches
 * an orange ring and a brown disc with culling off. It then builds arrow outlines from
 * PyakArrowCoordinates, with total height set to 0.8 of the radius, and passes them to drawArrow
 * at an angle chosen by button type.
 */
package com.valmeza.tetris.logic

import com.valmeza.tetris.ui.primitives.Circle
import com.jme3.asset.AssetManager
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.shape.Line
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CircleButtonHelper(
    private val assetManager: AssetManager,
    private val guiNode: Node
) {
    val log: Logger = LoggerFactory.getLogger(CircleButtonHelper::class.java)

    val buttons = mutableSetOf<CircleButton>()

    fun drawButton(cb: CircleButton, buttonType: ButtonType) {

        // Button border
        var matBorder = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        matBorder.setColor("Color", ColorRGBA.Orange)
        // The ring shares the body's center but is 5% larger, so a radius-40 body gets a radius-42
        // ring.
        val btnBrd = Circle(Vector3f(cb.x, cb.y, 0f), cb.r * 1.05f, 32)
        val btnBrdGeom = Geometry(cb.name, btnBrd)
        btnBrdGeom.setMaterial(matBorder)
        btnBrdGeom.cullHint = Spatial.CullHint.Never
        guiNode.attachChild(btnBrdGeom)

        // Button
        var matBody = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        matBody.setColor("Color", ColorRGBA.Brown)
        val btn = Circle(Vector3f(cb.x, cb.y, 0f), cb.r, 32)
        val btnGeom = Geometry(cb.name, btn)
        btnGeom.setMaterial(matBody)
        btnGeom.cullHint = Spatial.CullHint.Never
        guiNode.attachChild(btnGeom)


        // Only the original button is registered; the shifted copies made for DOWN_FAST are used
        // only for drawing.
        buttons.add(cb)

        val arrowCoos = PyakArrowCoordinates()
        arrowCoos.setTotalHeight(cb.r * 0.8f)

        val coordinates = arrowCoos.centerIt(arrowCoos.genArrow())
        val turnedCoordinates = arrowCoos.centerIt(arrowCoos.genTurnedArrow())

        when (buttonType) {
            ButtonType.LEFT -> drawArrow(cb, coordinates, 90f)
            ButtonType.RIGHT -> drawArrow(cb, coordinates, -90f)
            ButtonType.DOWN -> drawArrow(cb, coordinates, 180f)
            ButtonType.DOWN_FAST -> {
                // DOWN_FAST draws two down arrows a third of the radius either side of center, so
                // x = 90 and x = 110 for x = 100, r = 30.
                drawArrow(CircleButton(cb.name, cb.x - cb.r / 3, cb.y, cb.r, cb.action), coordinates, 180f)
                drawArrow(CircleButton(cb.name, cb.x + cb.r / 3, cb.y, cb.r, cb.action), coordinates, 180f)
            }
            ButtonType.ROTATE -> drawArrow(cb, turnedCoordinates, 90f)
        }
    }

    private fun drawArrow(cb: CircleButton, coordinates: List<Vector3f?>, angleInDegrees: Float) {
        val arrowNode = Node(cb.name + "_arrow")
        val lineMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        lineMaterial.setColor("Color", ColorRGBA.White)

        // Consecutive points are joined, so n points give n-1 segments; a null at either end skips
        // that segment.
        for (i in 0 until coordinates.size - 1) {
            val start = coordinates[i]
            val end = coordinates[i + 1]
            if (start != null && end != null) {
                val line = Line(
                    Vector3f(start.get(0), start.get(1), 0f),
                    Vector3f(end.get(0), end.get(1), 0f)
                )
                val lineGeom = Geometry(cb.name + "_line_" + i, line)
                lineGeom.setMaterial(lineMaterial)
                arrowNode.attachChild(lineGeom)
            }
        }

        // Set position
        arrowNode.setLocalTranslation(cb.x, cb.y, 0f)

        // Set rotation using Quaternion
        val rotation = Quaternion().fromAngles(0f, 0f, Math.toRadians(angleInDegrees.toDouble()).toFloat())
        arrowNode.setLocalRotation(rotation)

        guiNode.attachChild(arrowNode)

    }
}
