package com.valmeza.tetris.ui.helpers

import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.simsilica.lemur.Label

/**
 * Adds a high-contrast outline to improve readability of the Label over any background.
 *
 * The outline is made from the label's shadow with a small offset.
 */
fun Label.outlineForReadability() {
  val c: ColorRGBA = color ?: ColorRGBA.White
  val max = maxOf(c.r, c.g, c.b)
  // The brightest channel decides the contrast. For example, (0.2, 0.4, 0.1) has max 0.4, so it
  // counts as dark and gets a white outline.
  val isDark = max < 0.5f

  if (isDark) {
    setShadowColor(ColorRGBA.White)
    // Offset shadow gives the visible "outline" effect.
    setShadowOffset(Vector3f(2f, -2f, -1f))
  } else {
    // A fully transparent shadow hides the outline on light text.
    setShadowColor(ColorRGBA(0f, 0f, 0f, 0f))
  }
}
