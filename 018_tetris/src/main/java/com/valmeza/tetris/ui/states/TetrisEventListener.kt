package com.valmeza.tetris.ui.states

import com.jme3.input.RawInputListener
import com.jme3.input.event.JoyAxisEvent
import com.jme3.input.event.JoyButtonEvent
import com.jme3.input.event.KeyInputEvent
import com.jme3.input.event.MouseButtonEvent
import com.jme3.input.event.MouseMotionEvent
import com.jme3.input.event.TouchEvent

/**
 * Forwards touches only; mouse, key and joystick events are ignored.
 */
class TetrisEventListener(private val onclick: OnClick) : RawInputListener {
    override fun beginInput() {}
    override fun endInput() {}
    override fun onJoyAxisEvent(evt: JoyAxisEvent) {}
    override fun onJoyButtonEvent(evt: JoyButtonEvent) {}
    override fun onMouseMotionEvent(evt: MouseMotionEvent) {}
    override fun onMouseButtonEvent(evt: MouseButtonEvent) {}
    override fun onKeyEvent(evt: KeyInputEvent) {}
    /**
     * Only DOWN and UP reach the OnClick target; every other touch type is printed to standard
     * output and dropped.
     */
    override fun onTouchEvent(evt: TouchEvent) {
        when (evt.type) {
            TouchEvent.Type.DOWN -> onclick.onClick(evt.pointerId, evt.x, evt.y)
            TouchEvent.Type.UP -> onclick.onRelease(evt.pointerId, evt.x, evt.y)
            else -> print("unsupported type: ${evt.type}")
        }
    }
}
