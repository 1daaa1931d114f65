/*
 * Turns the action strings on NPC and player bodies into motion each step. The most recent forward
 * or backward entry sets linear velocity along the body's facing and picks the render action. The
 * most recent turn entry sets a spin about y. When no entry of a kind is present, that motion is
 * stopped and the body is marked standing.
 */
package com.valmeza.physics.plugin

import com.valmeza.messages.data.props.DataObjType
import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import com.valmeza.physics.plugin.ObjMovements.Companion.ACT_RUNNING
import com.valmeza.physics.plugin.ObjMovements.Companion.ACT_STANDING
import com.valmeza.physics.plugin.ObjMovements.Companion.ACT_WALKING
import com.valmeza.physics.plugin.ObjMovements.Companion.BACKWARD
import com.valmeza.physics.plugin.ObjMovements.Companion.FORWARD
import com.valmeza.physics.plugin.ObjMovements.Companion.TURN_LEFT
import com.valmeza.physics.plugin.ObjMovements.Companion.TURN_RIGHT
import com.jme3.math.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MonkeyMovePlugin : ReactionObjectPlugin("simple monkey plugin", setOf(DataObjType.NPC, DataObjType.PLAYER)) {
    val log: Logger = LoggerFactory.getLogger(MonkeyMovePlugin::class.java)

    override fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper) {
        log.info("modify object, actions: {}", wrapper.actions)

        // Each helper assigns a whole velocity vector, so any earlier linear or angular velocity
        // on the body is overwritten.
        backwardOrForward(wrapper)
        turningLeftRight(wrapper)
    }

    private fun turningLeftRight(wrapper: BodyWrapper) {
        // Searching the reversed list picks the latest turn command; for example, [TURN_LEFT,
        // FORWARD, TURN_RIGHT] yields TURN_RIGHT.
        val lORr = wrapper.actions.reversed().firstOrNull { it == TURN_LEFT || it == TURN_RIGHT }
        log.info("turningLeftRight, lORr: {}", lORr)
        val phy = wrapper.phBody

        if (lORr == null) {
            // Vector3f.set mutates and returns the vector got from the body, and that vector is
            // assigned back.
            phy.angularVelocity = phy.angularVelocity.set(0f, 0f, 0f)
            return
        }
        if (lORr == TURN_LEFT) {
            // A spin of 1 about y turns the body left; TURN_RIGHT below uses -1.
            phy.angularVelocity = phy.angularVelocity.set(0f, 1f, 0f)
            return
        }
        if (lORr == TURN_RIGHT) {
            phy.angularVelocity = phy.angularVelocity.set(0f, -1f, 0f)
            return
        }

    }

    private fun backwardOrForward(wrapper: BodyWrapper) {
        val bORf = wrapper.actions.reversed().firstOrNull { it == FORWARD || it == BACKWARD }
        log.info("backwardOrForward, bORf: {}", bORf)
        val phy = wrapper.phBody
        val render = wrapper.render

        // There is no return here, but neither check below can match null, so the body simply
        // stops and shows standing.
        if (bORf == null) {
            phy.linearVelocity = phy.linearVelocity.set(Vector3f(0f, 0f, 0f))
            render.action2apply = ACT_STANDING
        }
        if (bORf == FORWARD) {
            // Rotates local +z by the body's orientation, giving speed 1 along its facing;
            // backward uses -0.5, which is half speed in the opposite direction.
            val resVector = phy.physicsRotation.mult(Vector3f(0f, 0f, 1f))
            phy.linearVelocity = phy.linearVelocity.set(resVector)
            render.action2apply = ACT_RUNNING
            return
        }
        if (bORf == BACKWARD) {
            val resVector = phy.physicsRotation.mult(Vector3f(0f, 0f, -0.5f))
            phy.linearVelocity = phy.linearVelocity.set(resVector)
            render.action2apply = ACT_WALKING
            return
        }

    }
}
