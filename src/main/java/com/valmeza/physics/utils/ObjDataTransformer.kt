/*
 * Copies physics state between jME Bullet rigid bodies, BodyWrapper objects and DataObject
 * messages. The wrapper and data methods copy render data, body settings and the action list, then
 * hand the physics part to ph2ph, dDyn2ph or ph2dDyn. Every velocity, force and torque read passes
 * through one shared scratch vector, so calls must not run at the same time on different threads.
 */
package com.valmeza.physics.utils

import com.valmeza.messages.data.obj.DataObject
import com.valmeza.messages.data.obj.subobj.DataObjectBody
import com.valmeza.messages.data.obj.subobj.DataObjectDyn
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ObjDataTransformer {
    companion object {

        val log: Logger = LoggerFactory.getLogger(ObjDataTransformer::class.java)
        /**
         * One scratch vector is shared by every call. Each vector read is used by the
         * very next call before it is overwritten.
         */
        private val tmpVector = Vector3f()

        /**
         * Velocities are copied only from dynamic sources. Force and torque are added to whatever
         * the target has already applied, because applyCentralForce and applyTorque accumulate.
         */
        fun ph2ph(from: PhysicsRigidBody, to: PhysicsRigidBody) {
            to.setPhysicsLocation(to.physicsLocation.set(from.physicsLocation))
            if (from.isDynamic) to.setLinearVelocity(from.getLinearVelocity(tmpVector))
            if (from.isDynamic) to.setAngularVelocity(from.getAngularVelocity(tmpVector))
            to.setAngularFactor(from.angularFactor)
            to.setMass(from.mass)
            to.setRestitution(from.restitution)
            to.setFriction(from.friction)
            to.setPhysicsRotation(to.physicsRotation.set(from.physicsRotation))
            to.applyCentralForce(from.totalAppliedForce(tmpVector))
            to.applyTorque(from.totalAppliedTorque(tmpVector))
            to.setDamping(from.linearDamping, from.angularDamping)
            to.setContactDamping(from.contactDamping)
        }

        /**
         * Mass and the other body settings are applied before location and motion. The DataObject
         * itself becomes the body's userObject, and the action list is copied so later edits to
         * the wrapper's list leave the message's list alone.
         */
        fun data2wrapper(from: DataObject, to: BodyWrapper) {
            val phy = to.phBody

            dBody2ph(from.body, phy)
            dDyn2ph(from.dynamic, phy)

            phy.userObject = from
            to.render.copyFrom(from.render)
            to.actions = from.actions.toMutableList()
        }

        private fun dBody2ph(body: DataObjectBody, phy: PhysicsRigidBody) {
            phy.setMass(body.mass)
            phy.setRestitution(body.restitution)
            phy.setFriction(body.friction)
            phy.setDamping(body.linearDamping, body.angularDamping)
            phy.setContactDamping(body.contactDamping)
            phy.setAngularFactor(body.angularFactor)
        }

        /**
         * If the rotation reports isZero(), the body's current orientation is kept. Location and
         * rotation are converted into the body's own returned objects before being set back.
         */
        fun dDyn2ph(from: DataObjectDyn, to: PhysicsRigidBody) {
            to.setPhysicsLocation(from.location.toJme(to.physicsLocation))
            to.setLinearVelocity(from.velocity.toJme(tmpVector))
            to.setAngularVelocity(from.angularVelocity.toJme(tmpVector))
            if (!from.rotation.isZero()) to.setPhysicsRotation(from.rotation.toJme(to.physicsRotation))
            to.applyCentralForce(from.forces.toJme(tmpVector))
            to.applyTorque(from.torque.toJme(tmpVector))
        }

        /**
         * Body settings are taken from the wrapper's objBody rather than from the rigid body,
         * while location and motion are read from phBody.
         */
        fun wrapper2Data(from: BodyWrapper, to: DataObject) {
            to.render.copyFrom(from.render)
            to.body.copyFrom(from.objBody)
            to.actions = from.actions.toMutableList()
            ph2dDyn(from.phBody, to.dynamic)
        }

        fun wrapper2wrapper(from: BodyWrapper, to: BodyWrapper) {
            to.render.copyFrom(from.render)
            to.objBody.copyFrom(from.objBody)
            to.actions = from.actions.toMutableList()
            ph2ph(from.phBody, to.phBody)
        }

        /**
         * For non-dynamic bodies the target's velocities are left as they were. Force and torque
         * are the totals currently applied to the body.
         */
        fun ph2dDyn(from: PhysicsRigidBody, to: DataObjectDyn) {
            to.location.set(from.physicsLocation)
            to.rotation.set(from.physicsRotation)
            if (from.isDynamic) to.velocity.set(from.linearVelocity)
            if (from.isDynamic) to.angularVelocity.set(from.angularVelocity)
            to.forces.set(from.totalAppliedForce(tmpVector))
            to.torque.set(from.totalAppliedTorque(tmpVector))
        }
    }
}
