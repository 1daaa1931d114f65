/*
 * Builds a Lemur Container holding a scaled-down sketch of a control set's touch buttons.
 * createPreviewContainer adds a translucent dark background and a child Node named
 * "preview_buttons". updatePreviewContainer later finds that node by name, detaches it and builds
 * a new one. Both ask ControlLayoutCalculator for button positions at the given preview size.
 * drawPreviewButtons then turns each present position into a border circle, a body circle and a
 * white symbol, each with its own Unshaded material loaded through the shared AssetManager.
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
import com.simsilica.lemur.Container
import com.simsilica.lemur.component.QuadBackgroundComponent

class ControlPreviewHelper(private val assetManager: AssetManager) {

    fun createPreviewContainer(controlSet: ControlSet, previewWidth: Float, previewHeight: Float): Container {
        val previewContainer = Container()
        previewContainer.setPreferredSize(Vector3f(previewWidth, previewHeight, 0f))

        // Set a background for the preview
        val background = QuadBackgroundComponent()
        // Near-black at 80% opacity, so whatever lies behind the preview shows through faintly.
        background.setColor(ColorRGBA(0.1f, 0.1f, 0.1f, 0.8f))
        previewContainer.setBackground(background)

        // Create buttons based on the control layout
        val buttonNode = Node("preview_buttons")
        // updatePreviewContainer looks up this node by the name "preview_buttons" to drop the old
        // buttons; if the two names differ, rebuilding stacks new buttons over the old ones.
        previewContainer.attachChild(buttonNode)

        // Calculate button positions using proper layout system
        val layout = ControlLayoutCalculator.calculateLayout(controlSet, previewWidth, previewHeight)

        // Draw preview buttons using calculated positions
        drawPreviewButtons(buttonNode, layout)

        return previewContainer
    }

    /**
     * Only the button node is rebuilt. The container's preferred size and background stay as
     * createPreviewContainer set them, so a new width or height moves the buttons without resizing
     * the container.
     */
    fun updatePreviewContainer(previewContainer: Container, controlSet: ControlSet, previewWidth: Float, previewHeight: Float) {
        // Clear existing buttons
        val existingButtonNode = previewContainer.getChild("preview_buttons")
        // When no child has that name, nothing is removed and the new node is simply added.
        existingButtonNode?.removeFromParent()

        // Create new buttons
        val buttonNode = Node("preview_buttons")
        previewContainer.attachChild(buttonNode)

        // Calculate button positions using proper layout system
        val layout = ControlLayoutCalculator.calculateLayout(controlSet, previewWidth, previewHeight)

        // Draw preview buttons using calculated positions
        drawPreviewButtons(buttonNode, layout)
    }

    /**
     * A null position means the layout has no such button, so it is skipped. The name strings
     * become geometry name prefixes, such as "drop_body".
     */
    private fun drawPreviewButtons(buttonNode: Node, layout: ControlLayout) {
        // Draw buttons using calculated positions
        layout.rotateButton?.let { pos ->
            drawPreviewButton(buttonNode, pos, ButtonType.ROTATE, "rotate")
        }
        layout.leftButton?.let { pos ->
            drawPreviewButton(buttonNode, pos, ButtonType.LEFT, "left")
        }
        layout.rightButton?.let { pos ->
            drawPreviewButton(buttonNode, pos, ButtonType.RIGHT, "right")
        }
        layout.downButton?.let { pos ->
            drawPreviewButton(buttonNode, pos, ButtonType.DOWN, "down")
        }
        layout.dropButton?.let { pos ->
            drawPreviewButton(buttonNode, pos, ButtonType.DOWN_FAST, "drop")
        }
    }

    /**
     * For example, a layout radius of 50 gives a preview radius of 20, a body circle of radius 20
     * and a border circle of radius 22, all centred on the layout's x and y.
     */
    private fun drawPreviewButton(buttonNode: Node, position: ButtonPosition, buttonType: ButtonType, name: String) {
        // Scale down the radius for preview
        val previewRadius = position.radius * 0.4f

        // Draw button border (slightly larger)
        val matBorder = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        // A fifth of the way to white lightens even a pure primary, whose channel is already at
        // 1. The clone keeps the shared ColorRGBA constant unchanged.
        matBorder.setColor("Color", getButtonColor(buttonType).clone().interpolateLocal(ColorRGBA.White, 0.2f))

        val btnBrd = Circle(
            Vector3f(position.x, position.y, 0f),
            previewRadius * 1.1f,
            16
        )
        val btnBrdGeom = Geometry("${name}_border", btnBrd)
        btnBrdGeom.setMaterial(matBorder)
        // CullHint.Never stops jME from frustum-culling this geometry, whatever its bounds.
        btnBrdGeom.setCullHint(Spatial.CullHint.Never)
        buttonNode.attachChild(btnBrdGeom)

        // Draw button body
        val matBody = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        matBody.setColor("Color", getButtonColor(buttonType))

        val btn = Circle(
            Vector3f(position.x, position.y, 0f),
            previewRadius,
            16
        )
        val btnGeom = Geometry("${name}_body", btn)
        btnGeom.setMaterial(matBody)
        btnGeom.setCullHint(Spatial.CullHint.Never)
        buttonNode.attachChild(btnGeom)

        // Draw symbol
        drawButtonSymbol(buttonNode, position, buttonType, previewRadius, name)
    }

    /**
     * Symbols sit at z 0.1, in front of the body at z 0, and share one white material per call.
     * ROTATE gets a dot of 0.3 × radius with 8 segments; the other types get 0.2 × radius with 6
     * segments, so a preview radius of 20 gives 6 or 4.
     */
    private fun drawButtonSymbol(buttonNode: Node, position: ButtonPosition, buttonType: ButtonType, radius: Float, name: String) {
        val symbolMaterial = Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md")
        symbolMaterial.setColor("Color", ColorRGBA.White)

        when (buttonType) {
            ButtonType.ROTATE -> {
                // Draw rotate symbol (small circle)
                val symbol = Circle(
                    Vector3f(position.x, position.y, 0.1f),
                    radius * 0.3f,
                    8
                )
                val symbolGeom = Geometry("${name}_symbol", symbol)
                symbolGeom.setMaterial(symbolMaterial)
                buttonNode.attachChild(symbolGeom)
            }
            ButtonType.LEFT, ButtonType.RIGHT -> {
                // Draw left/right symbols (small triangles - simplified as circles)
                val symbol = Circle(
                    Vector3f(position.x, position.y, 0.1f),
                    radius * 0.2f,
                    6
                )
                val symbolGeom = Geometry("${name}_symbol", symbol)
                symbolGeom.setMaterial(symbolMaterial)
                buttonNode.attachChild(symbolGeom)
            }
            ButtonType.DOWN, ButtonType.DOWN_FAST -> {
                // Draw down symbol (small triangle - simplified as circle)
                val symbol = Circle(
                    Vector3f(position.x, position.y, 0.1f),
                    radius * 0.2f,
                    6
                )
                val symbolGeom = Geometry("${name}_symbol", symbol)
                symbolGeom.setMaterial(symbolMaterial)
                buttonNode.attachChild(symbolGeom)
            }
        }
    }

    /**
     * This is an expression, so every ButtonType needs a branch. It returns shared ColorRGBA
     * constants, which is why the border code clones before changing one.
     */
    private fun getButtonColor(buttonType: ButtonType): ColorRGBA {
        return when (buttonType) {
            ButtonType.ROTATE -> ColorRGBA.Orange
            ButtonType.LEFT -> ColorRGBA.Blue
            ButtonType.RIGHT -> ColorRGBA.Blue
            ButtonType.DOWN -> ColorRGBA.Green
            ButtonType.DOWN_FAST -> ColorRGBA.Red
        }
    }
}
