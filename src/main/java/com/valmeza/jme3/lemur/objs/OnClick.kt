package com.valmeza.jme3.lemur.objs

/**
 * Listener for mouse/touch events. Specifies the coordinates of the occurred event.
 */
interface OnClick {

	/**
	 * Called then action is "on".
	 *
	 * @param pointerId pointer index. Eg. mouseIndex or touchIndex
	 * @param x x coord of click event
	 * @param y y coord of click event
	 */
	fun onClick(pointerId: Int, x: Float, y: Float)


	/**
	 * Called then action is "off". Eg. mouse was released.
	 *
	 * @param pointerId pointer index. Eg. mouseIndex or touchIndex
	 * @param x x coord of the release event
	 * @param y y coord of the release event
	 */
	fun onRelease(pointerId: Int, x: Float, y: Float)
}
