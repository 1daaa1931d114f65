package com.valmeza.jme3.lemur.styles

import com.valmeza.jme3.lemur.BaseAppConstants
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.GuiGlobals

/**
 * Registers the "glassText" style: plain labels with the glass text colour and no background.
 * JmeApplication sets its font together with the glass one.
 */
class LemurGlassTextStyle {
    init {
        val styles = GuiGlobals.getInstance().styles
        styles.getSelector(BaseAppConstants.STYLE_TEXT_DEFAULT).set("fontSize", 14f)
        styles.getSelector("label", BaseAppConstants.STYLE_TEXT_DEFAULT).set("color", ColorRGBA(0.8f, 0.9f, 1f, 0.85f))
    }
}
