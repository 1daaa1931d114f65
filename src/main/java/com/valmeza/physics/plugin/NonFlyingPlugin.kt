/*
 * Keeps bodies from rising or tipping each step. Upward linear velocity has its y cleared. The x
 * and z spin are both cleared when either one's magnitude exceeds 1.
 */
package com.valmeza.physics.plugin

import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs

class NonFlyingPlugin : ReactionObjectPlugin("non fly") {
    val log: Logger = LoggerFactory.getLogger(NonFlyingPlugin::class.java)

    override fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper) {
        var lv = wrapper.phBody.linearVelocity
        var av = wrapper.phBody.angularVelocity

        // Only upward motion is cut, so a body with negative y velocity still falls.
        if (lv.y > 0) {
            lv = lv.clone()
            lv.y = 0f
            wrapper.phBody.linearVelocity = lv
        }
        // Clears x and z spin together when either exceeds 1 either way.
        if (abs(av.x) > 1 || abs(av.z) > 1) {
            av = av.clone()
            av.x = 0f
            av.z = 0f
            wrapper.phBody.angularVelocity = av
        }
    }
}
