/*
 * Keeps bodies upright: when modifyObject runs, a body tilted past limit about X or Z keeps only
 * its turn about Y.
 */
package com.valmeza.physics.plugin

import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import com.jme3.math.Quaternion
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RotationZXLimitPlugin(val limit: Float = 0.02F): ReactionObjectPlugin("rotation limit") {
    val log: Logger = LoggerFactory.getLogger(RotationZXLimitPlugin::class.java)

    override fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper) {
        val rot = wrapper.phBody.physicsRotation
        // A quaternion's x is sin(angle/2) on that axis, so 0.02 allows about 2.3 degrees.
        if (Math.abs(rot.x) > limit || Math.abs(rot.z) > limit) {
            // keep only the rotation around the Y axis
            wrapper.phBody.physicsRotation = Quaternion(0F, rot.y, 0F, rot.w)
        }
    }
}
