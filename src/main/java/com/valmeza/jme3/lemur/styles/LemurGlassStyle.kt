package com.valmeza.jme3.lemur.styles

import com.valmeza.jme3.lemur.BaseAppConstants
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.Insets3f
import com.simsilica.lemur.component.TbtQuadBackgroundComponent

/**
 * Registers the "glass" style in code, so no Groovy engine is needed. Containers, buttons, text
 * fields, list boxes and option panels get a bordered-gradient TbtQuadBackgroundComponent from
 * Lemur's jar, which BaseLemurState recolours. Must run after GuiGlobals.initialize.
 */
class LemurGlassStyle {
    init {
        val styles = GuiGlobals.getInstance().styles
        val gradient = TbtQuadBackgroundComponent.create(
            GuiGlobals.getInstance().loadTexture("/com/simsilica/lemur/icons/bordered-gradient.png", false, false),
            1f, 1, 1, 126, 126, 1f, false
        )
        // Each selector gets its own copy; Lemur clones it again for every element.
        fun background(color: ColorRGBA) = gradient.clone().apply { this.color = color }
        val style = BaseAppConstants.STYLE_DEFAULT

        styles.getSelector(style).set("fontSize", 14f)
        styles.getSelector("label", style).apply {
            set("insets", Insets3f(2f, 2f, 0f, 2f))
            set("color", ColorRGBA(0.5f, 0.75f, 0.75f, 0.85f))
        }
        styles.getSelector("container", style).set("background", background(ColorRGBA(0.25f, 0.5f, 0.5f, 0.5f)))
        styles.getSelector("button", style).apply {
            set("background", background(ColorRGBA(0f, 0.75f, 0.75f, 0.5f)))
            set("color", ColorRGBA(0.8f, 0.9f, 1f, 0.85f))
            set("insets", Insets3f(2f, 2f, 2f, 2f))
        }
        styles.getSelector("textField", style).apply {
            set("background", background(ColorRGBA(0f, 0.2f, 0.2f, 0.75f)))
            set("color", ColorRGBA(0.8f, 0.9f, 1f, 0.95f))
            set("insets", Insets3f(2f, 2f, 2f, 2f))
        }
        styles.getSelector("list.container", style).apply {
            set("background", background(ColorRGBA(0.25f, 0.5f, 0.5f, 0.5f)))
            set("insets", Insets3f(2f, 2f, 2f, 2f))
        }
        styles.getSelector("list.selector", style).set("background", background(ColorRGBA(0.4f, 0.6f, 0.6f, 0.5f)))
        styles.getSelector("optionPanel", style).set("background", background(ColorRGBA(0.25f, 0.5f, 0.5f, 0.5f)))
        styles.getSelector("optionPanel.container", style).apply {
            set("background", background(ColorRGBA(0.25f, 0.4f, 0.6f, 0.25f)))
            set("insets", Insets3f(2f, 2f, 2f, 2f))
        }
    }
}
