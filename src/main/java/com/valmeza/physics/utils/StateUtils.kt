/*
 * Each call builds a new zero, +Y or -Y vector that the caller may change.
 */
package com.valmeza.physics.utils

import com.jme3.math.Vector3f

class StateUtils {
    companion object {
        fun vZero(): Vector3f = Vector3f(0.0F, 0.0F, 0.0F)
        fun vUp(): Vector3f = Vector3f(0.0F, 1.0F, 0.0F)
        fun vDown(): Vector3f = Vector3f(0.0F, -1.0F, 0.0F)
    }
}
