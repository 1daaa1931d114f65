/*
 * The first four are movement commands matched in a body's actions list; the ACT_ values are
 * render actions set by movement code.
 */
package com.valmeza.physics.plugin

class ObjMovements {
    companion object {
        const val FORWARD = "FORWARD"
        const val BACKWARD = "BACKWARD"
        const val TURN_LEFT = "TURN_LEFT"
        const val TURN_RIGHT = "TURN_RIGHT"
        
        const val ACT_STANDING = "standing"
        const val ACT_RUNNING = "running"
        const val ACT_WALKING = "walking"
    }
}
