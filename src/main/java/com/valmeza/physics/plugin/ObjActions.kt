/*
 * Render action names, equal in value to the ACT_ constants in ObjMovements.
 */
package com.valmeza.physics.plugin

class ObjActions {
    companion object {
        const val STANDING = "standing"
        const val RUNNING = "running"
        const val WALKING = "walking"
    }
}
