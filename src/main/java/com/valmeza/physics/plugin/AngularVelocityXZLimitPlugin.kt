/*
 * Damps a body's tumbling each step. Any x or z spin larger than addLimit in magnitude is zeroed.
 * If the overall angular speed still exceeds limit, the vector is rescaled.
 */
package com.valmeza.physics.plugin

import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs

class AngularVelocityXZLimitPlugin(val limit: Float = 1.0f, val addLimit: Float = 0.1f) : ReactionObjectPlugin("angular velocity limit") {

    val log: Logger = LoggerFactory.getLogger(AngularVelocityXZLimitPlugin::class.java)

    override fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper) {
        val aVel = wrapper.phBody.angularVelocity
        // With the defaults, an x spin of 0.15 exceeds 0.1 and is zeroed, while y is bounded only
        // by the length check below.
        if (abs(aVel.x) > addLimit) {
            aVel.x = 0.0f
            wrapper.phBody.angularVelocity = aVel
        }
        if (abs(aVel.z) > addLimit) {
            aVel.z = 0.0f
            wrapper.phBody.angularVelocity = aVel
        }
        // Keeps the direction and scales the spin to exactly limit.
        if (aVel.length() > limit) wrapper.phBody.angularVelocity = aVel.normalize().mult(limit)
    }
}
