/*
 * Builds a plain jME Node with a small preview of a control set's buttons, named after the enum
 * entry. For ControlSet.NONE the node stays empty. Otherwise ControlLayoutCalculator supplies
 * positions, and each present button becomes an orange-bordered coloured circle with a white
 * symbol, shrunk by a fixed factor of 0.15. Each call returns a new node and keeps no reference to
 * it.
 */
package com.valmeza.tetris.ui.controls

import com.valmeza.tetris.logic.ButtonType
import com.valmeza.tetris.ui.primitives.Circle
import com.jme3.asset.AssetManager
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial

class ControlPreviewRenderer(private val assetManager: AssetManager) {

    fun createPreviewNode(controlSet: ControlSet, previewWidth: Float, previewHeight: Float): Node {
        // For example, the STANDARD entry gives "control_preview_STANDARD".
        val previewNode = Node("control_preview_${controlSet.name}")

        // Returning here means the calculator is never asked for a NONE layout.
        if (controlSet == ControlSet.NONE) {
            // Don't create anything for NONE
            return previewNode
        }

        // Calculate button positions with ControlLayoutCalculator
        val layout = ControlLayoutCalculator.calculateLayout(controlSet, previewWidth, previewHeight)

        // Scale down all buttons uniformly for preview (not individual button sizes)
        val scaleFactor = 0.15f // Fixed scale factor for all buttons

        // Draw preview buttons
        layout.rotateButton?.let { pos ->
            drawPreviewButton(previewNode, pos, ButtonType.ROTATE, "rotate", scaleFactor)
        }
        // Buttons are drawn in a fixed order: rotate, left, right, down, drop. Any button whose
        // position is null is left out.
        layout.leftButton?.let { pos ->
            drawPreviewButton(previewNode, pos, ButtonType.LEFT, "left", scaleFactor)
        }
        layout.rightButton?.let { pos ->
            drawPreviewButton(previewNode, pos, ButtonType.RIGHT, "right", scaleFactor)
        }
        layout.downButton?.let { pos ->
            drawPreviewButton(previewNode, pos, ButtonType.DOWN, "down", scaleFactor)
        }
        layout.dropButton?.let { pos ->
            drawPreviewButton(previewNode, pos, ButtonType.DOWN_FAST, "drop", scaleFactor)
        }

        return previewNode
    }

    /**
     * With the 0.15 factor, a layout radius of 60 becomes 9. The border circle is then 9 × 1.05 =
     * 9.45, a ring under half a unit wide.
     */
    private fun drawPreviewButton(previewNode: Node, position: ButtonPosition, buttonType: ButtonType, name: String, scaleFactor: Float) {
        // Scale down the radius for preview
        val previewRadius = position.radius * scaleFactor

        // Draw button border with thin line
        val matBorder = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        // Every button gets the same orange border; only the body and symbol depend on the type.
        matBorder.setColor("Color", ColorRGBA.Orange)

        val btnBrd = Circle(
            Vector3f(position.x, position.y, 0f),
            previewRadius * 1.05f, // Very thin border
            16
        )
        val btnBrdGeom = Geometry("${name}_border", btnBrd)
        btnBrdGeom.setMaterial(matBorder)
        btnBrdGeom.setCullHint(Spatial.CullHint.Never)
        previewNode.attachChild(btnBrdGeom)

        // Draw button body
        val matBody = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        matBody.setColor("Color", getButtonBodyColor(buttonType))

        val btn = Circle(
            Vector3f(position.x, position.y, 0f),
            previewRadius,
            16
        )
        val btnGeom = Geometry("${name}_body", btn)
        btnGeom.setMaterial(matBody)
        btnGeom.setCullHint(Spatial.CullHint.Never)
        previewNode.attachChild(btnGeom)

        // Draw simple button symbols
        drawSimpleButtonSymbol(previewNode, position, buttonType, previewRadius, name)
    }

    /**
     * Symbols sit at z 0.1, in front of the body at z 0, and share one white material per call.
     * ROTATE gets a dot of half the radius; LEFT, RIGHT and DOWN get 0.3 × radius.
     */
    private fun drawSimpleButtonSymbol(previewNode: Node, position: ButtonPosition, buttonType: ButtonType, radius: Float, name: String) {
        val symbolMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        symbolMaterial.setColor("Color", ColorRGBA.White)

        // Draw simple symbols based on button type
        when (buttonType) {
            ButtonType.ROTATE -> {
                // Draw a simple circle for rotate
                val symbol = Circle(
                    Vector3f(position.x, position.y, 0.1f),
                    radius * 0.5f,
                    8
                )
                val symbolGeom = Geometry("${name}_symbol", symbol)
                symbolGeom.setMaterial(symbolMaterial)
                previewNode.attachChild(symbolGeom)
            }
            ButtonType.LEFT, ButtonType.RIGHT, ButtonType.DOWN -> {
                // Draw a simple circle for movement buttons
                val symbol = Circle(
                    Vector3f(position.x, position.y, 0.1f),
                    radius * 0.3f,
                    6
                )
                val symbolGeom = Geometry("${name}_symbol", symbol)
                symbolGeom.setMaterial(symbolMaterial)
                previewNode.attachChild(symbolGeom)
            }
            // Each dot has a radius of 0.2 × radius and sits 0.2 × radius either side of the
            // centre, so the two touch at the middle. With a preview radius of 9 they span x − 3.6
            // to x + 3.6.
            ButtonType.DOWN_FAST -> {
                // Draw two simple circles for fast-down
                val symbol1 = Circle(
                    Vector3f(position.x - radius * 0.2f, position.y, 0.1f),
                    radius * 0.2f,
                    6
                )
                val symbol1Geom = Geometry("${name}_symbol1", symbol1)
                symbol1Geom.setMaterial(symbolMaterial)
                previewNode.attachChild(symbol1Geom)

                val symbol2 = Circle(
                    Vector3f(position.x + radius * 0.2f, position.y, 0.1f),
                    radius * 0.2f,
                    6
                )
                val symbol2Geom = Geometry("${name}_symbol2", symbol2)
                symbol2Geom.setMaterial(symbolMaterial)
                previewNode.attachChild(symbol2Geom)
            }
        }
    }

    /**
     * This is an expression, so every ButtonType needs a branch here. LEFT and RIGHT share blue.
     */
    private fun getButtonBodyColor(buttonType: ButtonType): ColorRGBA {
        return when (buttonType) {
            ButtonType.ROTATE -> ColorRGBA.Green
            ButtonType.LEFT -> ColorRGBA.Blue
            ButtonType.RIGHT -> ColorRGBA.Blue
            ButtonType.DOWN -> ColorRGBA.Yellow
            ButtonType.DOWN_FAST -> ColorRGBA.Red
        }
    }
}
