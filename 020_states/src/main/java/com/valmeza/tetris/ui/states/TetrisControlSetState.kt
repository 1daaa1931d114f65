package com.valmeza.tetris.ui.states

import com.valmeza.tetris.logic.ButtonType
import com.valmeza.tetris.logic.CircleButton
import com.valmeza.tetris.logic.CircleButtonHelper
import com.valmeza.tetris.ui.controls.ControlLayoutCalculator
import com.valmeza.tetris.ui.controls.ControlSet
import com.jme3.scene.Spatial
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisControlSetState : TetrisBaseState() {

    private var selectedControlSet: ControlSet = ControlSet.DEFAULT_CONTROL_SET
    private lateinit var circleButtonHelper: CircleButtonHelper

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisControlSetState.Companion::class.java)
    }

    override fun onEnable() {
        // Loading runs first so the initial highlight and preview reflect the stored choice, not
        // the field's default.
        loadControlSet()

        // Initialize CircleButtonHelper with assetManager and guiNode
        circleButtonHelper = CircleButtonHelper(tetris.assetManager, guiNode)

        val mainWin = getOrCreateWindow("main_window", tetris.msgs.getControlSetPreview())

        // Control set selection buttons
        createControlSetButtons(mainWin)

        // System buttons
        addButton(mainWin, tetris.msgs.getSaveSettings()) { onSaveControlSet() }.also { setButtonBlue(it) }
        addButton(mainWin, tetris.msgs.getBack()) { onBack() }.also { setButtonGray(it) }

        center(mainWin)

        // Show initial preview for current control set
        showControlSetPreview(selectedControlSet)

        // Only the window title and the two system buttons are listed; control set names are not
        // part of this description.
        updateContentDescription(
            "${tetris.msgs.getControlSetPreview()}\n " +
            "${tetris.msgs.getSaveSettings()}\n " +
            "${tetris.msgs.getBack()}"
        )
    }

    private fun loadControlSet() {
        // A missing or non-Int stored value falls back to the default control set.
        val storedControlSet = tetris.getLocalStore().get("tetris_control_set") as? Int
        selectedControlSet = if (storedControlSet != null) {
            ControlSet.fromOrdinal(storedControlSet)
        } else {
            ControlSet.DEFAULT_CONTROL_SET
        }
    }

    private fun createControlSetButtons(mainWin: Container) {
        for (controlSet in ControlSet.values()) {
            val buttonText = getLocalizedControlSetName(controlSet)
            val button = addButton(mainWin, buttonText) {
                onControlSetSelected(controlSet)
            }

            // Highlight currently selected control set
            if (controlSet == selectedControlSet) {
                setButtonYellow(button)
            } else {
                setButtonDefault(button)
            }
        }
    }

    private fun onControlSetSelected(controlSet: ControlSet) {
        log.info("Control set selected: ${getLocalizedControlSetName(controlSet)}")
        selectedControlSet = controlSet

        // Update button highlighting - remove from all and highlight selected
        updateButtonHighlighting()

        // Show preview of selected control set
        showControlSetPreview(controlSet)
    }

    private fun updateButtonHighlighting() {
        val mainWin = win("main_window")
        for (child in mainWin.children) {
            if (child is ActionButton) {
                val buttonText = child.text
                // Check if this button represents the selected control set
                val isSelected = ControlSet.values().any {
                    getLocalizedControlSetName(it) == buttonText && it == selectedControlSet
                }
                if (isSelected) {
                    setButtonYellow(child)
                } else if (buttonText != tetris.msgs.getSaveSettings() && buttonText != tetris.msgs.getBack()) {
                    // System buttons keep their original colors
                    setButtonDefault(child)
                }
            }
        }
    }

    private fun getLocalizedControlSetName(controlSet: ControlSet): String {
        return when (controlSet) {
            ControlSet.NONE -> tetris.msgs.getControlSetNone()
            ControlSet.STANDARD -> tetris.msgs.getControlSetStandard()
            ControlSet.ROTATED_SWAP -> tetris.msgs.getControlSetRotatedSwap()
            ControlSet.VERTICAL_COMPACT -> tetris.msgs.getControlSetVerticalCompact()
        }
    }

    private fun showControlSetPreview(controlSet: ControlSet) {
        log.info("Drawing control preview for: ${getLocalizedControlSetName(controlSet)}")

        // Clearing happens on this path too, so switching to NONE still removes the previous set's
        // preview.
        if (controlSet == ControlSet.NONE) {
            // No buttons for NONE control set
            clearPreviewButtons()
            log.info("No buttons to preview for NONE control set")
            return
        }

        // Clear any existing preview buttons
        clearPreviewButtons()

        // Calculate button positions using ControlLayoutCalculator
        val screenWidth = tetris.camera.width
        val screenHeight = tetris.camera.height
        val layout = ControlLayoutCalculator.calculateLayout(controlSet, screenWidth, screenHeight)

        // Draw buttons based on the calculated layout
        layout.rotateButton?.let { pos ->
            val circleButton = CircleButton("previewRotateButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(circleButton, ButtonType.ROTATE)
        }

        layout.leftButton?.let { pos ->
            val circleButton = CircleButton("previewLeftButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(circleButton, ButtonType.LEFT)
        }

        layout.rightButton?.let { pos ->
            val circleButton = CircleButton("previewRightButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(circleButton, ButtonType.RIGHT)
        }

        layout.downButton?.let { pos ->
            val circleButton = CircleButton("previewDownButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(circleButton, ButtonType.DOWN)
        }

        layout.dropButton?.let { pos ->
            val circleButton = CircleButton("previewDropButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(circleButton, ButtonType.DOWN_FAST)
        }

        log.info("Control preview drawn for: ${getLocalizedControlSetName(controlSet)}")
    }

    private fun clearPreviewButtons() {
        // Find and remove all preview buttons from guiNode
        val toRemove = mutableListOf<Spatial>()
        // Matches are collected first and detached afterwards, so the children list is not changed
        // while it is being iterated.
        for (child in guiNode.children) {
            val childName = child.name
            // Any guiNode child whose name contains "preview" is removed, which covers the five
            // preview button names used below.
            if (childName != null && childName.contains("preview")) {
                toRemove.add(child)
            }
        }

        toRemove.forEach { child ->
            guiNode.detachChild(child)
        }

        // Also remove from CircleButtonHelper internal storage
        circleButtonHelper.buttons.removeIf { it.name.contains("preview") }
    }

    private fun onSaveControlSet() {
        log.info("Saving control set: ${getLocalizedControlSetName(selectedControlSet)}")

        // Clear preview buttons before saving
        clearPreviewButtons()

        // The choice is stored by ordinal, so reordering ControlSet entries changes what existing
        // saved values mean.
        tetris.getLocalStore().put("tetris_control_set", selectedControlSet.ordinal)
        tetris.getLocalStore().save()

        onBack()
    }

    private fun onBack() {
        // Clear preview buttons before going back
        clearPreviewButtons()
        switchState(TetrisSettingsState())
    }

    override fun onDisable() {
        // Clean up preview buttons when leaving the state
        clearPreviewButtons()
        super.onDisable()
    }
}
