/*
 * Turns raw jME3 input into OnClick calls: mouse presses and releases only when isDesktop is true,
 * and touch down and up always. All other raw input is ignored.
 */
package com.valmeza.jme3.lemur.objs

import com.jme3.input.RawInputListener
import com.jme3.input.event.JoyAxisEvent
import com.jme3.input.event.JoyButtonEvent
import com.jme3.input.event.KeyInputEvent
import com.jme3.input.event.MouseButtonEvent
import com.jme3.input.event.MouseMotionEvent
import com.jme3.input.event.TouchEvent

class TetrisEventListener(
  private val onclick: OnClick,
  private val isDesktop: Boolean
) : RawInputListener {

	override fun beginInput() {
	}

	override fun endInput() {
	}

	override fun onJoyAxisEvent(evt: JoyAxisEvent) {
	}

	override fun onJoyButtonEvent(evt: JoyButtonEvent) {
	}

	override fun onMouseMotionEvent(evt: MouseMotionEvent) {
	}

	override fun onMouseButtonEvent(evt: MouseButtonEvent) {
		// When isDesktop is false, mouse buttons produce no OnClick calls.
		if (!isDesktop) {
			return
		}
		// The button index becomes pointerId, and integer coordinates are widened to Float.
		if (evt.isPressed) {
			onclick.onClick(evt.buttonIndex, evt.x.toFloat(), evt.y.toFloat())
		} else if (evt.isReleased) {
			onclick.onRelease(evt.buttonIndex, evt.x.toFloat(), evt.y.toFloat())
		}
	}

	override fun onKeyEvent(evt: KeyInputEvent) {
	}

	override fun onTouchEvent(evt: TouchEvent) {
		// Touch types other than DOWN and UP are printed, not forwarded.
		when (evt.type) {
			TouchEvent.Type.DOWN -> onclick.onClick(evt.pointerId, evt.x, evt.y)
			TouchEvent.Type.UP -> onclick.onRelease(evt.pointerId, evt.x, evt.y)
			else -> print("unsupported type: ${evt.type}")
		}
	}

}
