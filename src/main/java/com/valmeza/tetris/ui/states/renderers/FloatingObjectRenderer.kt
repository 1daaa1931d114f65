package com.valmeza.tetris.ui.states.renderers

import com.jme3.scene.Node
import java.util.Random

/**
 * A floating object drawn with the [render] method.
 */
abstract class FloatingObjectRenderer(
    protected val random: Random
) {

    /**
     * Name shown to the user for this kind of object.
     */
    abstract fun getDisplayName(): String

    /**
     * Renders the object into the given node.
     */
    abstract fun render(node: Node)
}
