/*
 * Lets the player choose one of the ControlSet layouts, draws a live preview of that layout's
 * circle buttons on the GUI node, and stores the choice in local storage as its enum ordinal.
 * onEnable loads the saved choice, builds one button per control set plus Save and Back, then
 * draws the first preview. Clicking a set clears the old preview, recolors the list and redraws;
 * Save writes the ordinal and returns to the settings state. Preview spatials and helper buttons
 * are found only by the substring "preview" in their names, so clearPreviewButtons runs before
 * each redraw and on every exit path.
 */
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

/**
 * Control set selection state
 * Allows user to choose between different control layouts
 */
class TetrisControlSetState : TetrisBaseState() {
    
    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisControlSetState::class.java)
    }
    
    /**
     * Current choice: reset from storage on each onEnable, changed by list clicks, and written out
     * by onSaveControlSet.
     */
    private var selectedControlSet = ControlSet.DEFAULT_CONTROL_SET
    /**
     * Assigned in onEnable; clearPreviewButtons reads it, so that method needs onEnable to have
     * run first or the lateinit access throws.
     */
    private lateinit var circleButtonHelper: CircleButtonHelper
    
    /**
     * loadControlSet must run before createControlSetButtons so the yellow highlight matches the
     * stored choice, and the helper must exist before the first showControlSetPreview.
     */
    override fun onEnable() {
        // Load saved control set preference
        loadControlSet()
        
        // Initialize circle button helper for preview
        circleButtonHelper = CircleButtonHelper(tetris.assetManager, guiNode)
        
        // The "main_window" key is the same one updateButtonHighlighting passes to win() to find
        // these buttons again.
        val mainWindow = getOrCreateWindow("main_window", msgs.controlSetPreview)
        
        // Create buttons for each control set
        createControlSetButtons(mainWindow)
        
        // Create save and back buttons
        val saveBtn = addButton(mainWindow, msgs.saveSettings) { onSaveControlSet() }
        setButtonBlue(saveBtn)
        
        val backBtn = addButton(mainWindow, msgs.back) { onBack() }
        setButtonGray(backBtn)
        
        centerDec(mainWindow)
        
        // Show initial preview
        showControlSetPreview(selectedControlSet)
        
        // The description joins the title, Save and Back texts with newlines.
        updateContentDescription("${msgs.controlSetPreview}\n ${msgs.saveSettings}\n ${msgs.back}")
    }
    
    private fun loadControlSet() {
        // Try to load from local storage
        val savedValue = tetris.jas.localStore["tetris_control_set"]
        // Only an Int counts as a stored value; a missing key or a value of any other type falls
        // back to DEFAULT_CONTROL_SET.
        val savedOrdinal = if (savedValue is Int) savedValue else null
        
        selectedControlSet = if (savedOrdinal != null) {
            ControlSet.fromOrdinal(savedOrdinal)
        } else {
            ControlSet.DEFAULT_CONTROL_SET
        }
    }
    
    /**
     * Adds buttons in enum declaration order, and each click lambda captures its own controlSet
     * value.
     */
    private fun createControlSetButtons(window: com.simsilica.lemur.Container) {
        for (controlSet in ControlSet.values()) {
            val buttonLabel = getLocalizedControlSetName(controlSet)
            
            val btn = addButton(window, buttonLabel) { onControlSetSelected(controlSet) }
            
            // Highlight current selection
            if (controlSet == selectedControlSet) {
                setButtonYellow(btn)
            } else {
                setButtonDefault(btn)
            }
        }
    }
    
    /**
     * The old preview is cleared before the selection changes; showControlSetPreview clears again,
     * so a redraw never stacks on old buttons.
     */
    private fun onControlSetSelected(controlSet: ControlSet) {
        log.info("Control set selected: ${getLocalizedControlSetName(controlSet)}")
        
        // Clear existing preview buttons
        clearPreviewButtons()
        
        // Update selection
        selectedControlSet = controlSet
        
        // Update button highlighting
        updateButtonHighlighting()
        
        // Show preview of control set
        showControlSetPreview(controlSet)
    }
    
    /**
     * Buttons are matched back to sets by text. For example, with STANDARD selected, the button
     * whose trimmed text equals msgs.controlSetStandard turns yellow and the other set buttons
     * turn default. Save and Back are skipped by their text so they keep blue and gray.
     */
    private fun updateButtonHighlighting() {
        val mainWindow = win("main_window")
        
        // Update all buttons to default color except selected one
        mainWindow.children.forEach { child ->
            if (child is ActionButton) {
                val buttonText = child.text.trim()
                
                // Find the corresponding control set
                val isSelected = ControlSet.values().any { controlSet ->
                    getLocalizedControlSetName(controlSet) == buttonText && controlSet == selectedControlSet
                }
                
                if (isSelected) {
                    setButtonYellow(child)
                } else if (buttonText != msgs.saveSettings && buttonText != msgs.back) {
                    setButtonDefault(child)
                }
            }
        }
    }
    
    /**
     * The when has no else branch, so a new ControlSet constant fails to compile here until it
     * gets a label.
     */
    private fun getLocalizedControlSetName(controlSet: ControlSet): String {
        return when (controlSet) {
            ControlSet.NONE -> msgs.controlSetNone
            ControlSet.STANDARD -> msgs.controlSetStandard
            ControlSet.ROTATED_SWAP -> msgs.controlSetRotatedSwap
            ControlSet.VERTICAL_COMPACT -> msgs.controlSetVerticalCompact
            ControlSet.VERTICAL_COMPACT_2 -> msgs.controlSetVerticalCompact2
        }
    }
    
    private fun showControlSetPreview(controlSet: ControlSet) {
        log.info("Drawing control preview for: ${getLocalizedControlSetName(controlSet)}")
        
        // Skip drawing buttons for NONE control set
        if (controlSet == ControlSet.NONE) {
            clearPreviewButtons()
            log.info("No buttons to preview for NONE control set")
            return
        }
        
        // Clear any existing preview buttons first
        clearPreviewButtons()
        
        // Get the layout for this control set
        val screenWidth = tetris.camera.width
        val screenHeight = tetris.camera.height
        
        // The layout is computed from the camera size and the left, right and bottom insets, so
        // the preview sits where the in-game controls would.
        val layout = com.valmeza.tetris.ui.controls.ControlLayoutCalculator.calculateLayout(
            controlSet,
            screenWidth.toFloat(),
            screenHeight.toFloat(),
            tetris.insetLeft.toFloat(),
            tetris.insetRight.toFloat(),
            tetris.insetBottom.toFloat()
        )
        
        // Draw preview buttons based on the control set layout
        layout.rotateButton?.let { pos ->
            // Create dummy button for preview
            val dummyButton = CircleButton("previewRotateButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(dummyButton, ButtonType.ROTATE)
        }
        
        layout.leftButton?.let { pos ->
            val dummyButton = CircleButton("previewLeftButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(dummyButton, ButtonType.LEFT)
        }
        
        layout.rightButton?.let { pos ->
            val dummyButton = CircleButton("previewRightButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(dummyButton, ButtonType.RIGHT)
        }
        
        layout.downButton?.let { pos ->
            val dummyButton = CircleButton("previewDownButton", pos.x, pos.y, pos.radius) { }
            circleButtonHelper.drawButton(dummyButton, ButtonType.DOWN)
        }
        
        layout.dropButton?.let { pos ->
            val dummyButton = CircleButton("previewDropButton", pos.x, pos.y, pos.radius) { }
            // The drop position is drawn with the DOWN_FAST type.
            circleButtonHelper.drawButton(dummyButton, ButtonType.DOWN_FAST)
        }
        
        log.info("Control preview drawn for: ${getLocalizedControlSetName(controlSet)}")
    }
    
    /**
     * Matches are gathered first and detached afterward, so guiNode's child list is not changed
     * while it is being iterated. Any guiNode child whose name contains "preview" is removed.
     */
    private fun clearPreviewButtons() {
        // Remove all preview buttons from guiNode
        val buttonsToRemove = mutableListOf<com.jme3.scene.Spatial>()
        
        guiNode.children.forEach { spatial ->
            val name = spatial.name
            if (name != null && name.contains("preview")) {
                buttonsToRemove.add(spatial)
            }
        }
        
        for (button in buttonsToRemove) {
            guiNode.detachChild(button)
        }
        
        // Clear preview buttons from circleButtonHelper
        circleButtonHelper.buttons.removeIf { it.name.contains("preview") }
    }
    
    private fun onSaveControlSet() {
        log.info("Saving control set: ${getLocalizedControlSetName(selectedControlSet)}")
        
        // Clean up preview before saving
        clearPreviewButtons()
        
        // Save to local storage
        tetris.jas.localStore.put("tetris_control_set", selectedControlSet.ordinal)
        // save() persists the store after the put.
        tetris.jas.localStore.save()
        
        // Go back to settings
        onBack()
    }
    
    private fun onBack() {
        // Clean up preview before going back
        clearPreviewButtons()
        
        // Each return builds a new TetrisSettingsState.
        switchState(TetrisSettingsState())
    }
    
    override fun onDisable() {
        // Clean up preview buttons when leaving state
        clearPreviewButtons()
        super.onDisable()
    }
}
