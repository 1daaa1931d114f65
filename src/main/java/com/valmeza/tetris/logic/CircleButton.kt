/*
 * Circular button: a name, a centre, a radius, a Boolean callback, and a pointer-id set that
 * starts empty.
 */
package com.valmeza.tetris.logic

import java.util.LinkedHashSet
import java.util.function.Consumer

class CircleButton(val name: String, val x: Float, val y: Float, val r: Float, val action: Consumer<Boolean>) {
    var pointers: Set<Int> = LinkedHashSet<Int>()
}
