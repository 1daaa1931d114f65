/*
 * Caps a body's linear speed at limit each step by rescaling the velocity while keeping its
 * direction, and leaves slower bodies alone.
 */
package com.valmeza.physics.plugin

import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LinearVelocityLimitPlugin(val limit: Float = 1.0f) : ReactionObjectPlugin("linear velocity limit") {

    val log: Logger = LoggerFactory.getLogger(LinearVelocityLimitPlugin::class.java)

    override fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper) {
        val lVel = wrapper.phBody.linearVelocity

        // Example: with limit 1, velocity (3,0,4) has length 5 and becomes (0.6,0,0.8).
        if (lVel.length() > limit) wrapper.phBody.linearVelocity = wrapper.phBody.linearVelocity.normalize().mult(limit)
    }
}
