/*
 * Integer codes for a physics body's activation states, numbered one to four.
 */
package com.valmeza.physics.utils

class ActivationState {
    companion object {
        val ACTIVE_TAG = 1
        val ISLAND_SLEEPING = 2
        val WANTS_DEACTIVATION = 3
        val DISABLE_DEACTIVATION = 4
    }
}
