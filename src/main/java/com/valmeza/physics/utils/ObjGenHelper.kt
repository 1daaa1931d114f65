/*
 * Builds test scenes by queuing MsgObjectAdd events at time zero on a WorldStateBlock. Each random
 * object is a sphere with a fresh UUID, placed and spun with uniform values drawn from the
 * supplied Random. One seed therefore gives the same positions and colours, while the UUIDs
 * differ. initState also queues six invisible static walls enclosing a cube of half-size 30;
 * initStateWoBox leaves the space open.
 */
package com.valmeza.physics.utils

import com.valmeza.messages.MsgObjectAdd
import com.valmeza.messages.data.obj.DataObject
import com.valmeza.messages.data.obj.subobj.DataRender
import com.valmeza.messages.data.props.DataColor
import com.valmeza.messages.data.props.DataObjType
import com.valmeza.messages.geometry.CollisionGroup
import com.valmeza.messages.geometry.DataQuaternion
import com.valmeza.messages.geometry.DataShape
import com.valmeza.messages.geometry.DataVector
import com.valmeza.physics.bullet.WorldStateBlock
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID
import kotlin.random.Random

class ObjGenHelper {
    companion object {

        val log: Logger = LoggerFactory.getLogger(ObjGenHelper::class.java)

        fun initState(wsb: WorldStateBlock, objCount: Int, rand: Random) {
            with(wsb) {
                val initTime = 0F
                repeat(objCount) {
                    val objRnd = randomObject(rand)
                    log.trace("adding location: {}", objRnd.dynamic.location)
                    addEvent(MsgObjectAdd(initTime, objRnd))
                    log.trace("add location: {}", objRnd.dynamic.location)
                }

                // The walls are queued after the random objects, so they come last in event order.
                createBoxAround(this, 30F)
            }
        }

        fun initStateWoBox(wsb: WorldStateBlock, objCount: Int, rand: Random) {
            with(wsb) {
                val initTime = 0F
                repeat(objCount) {
                    val objRnd = randomObject(rand)
                    log.trace("adding location: {}", objRnd.dynamic.location)
                    addEvent(MsgObjectAdd(initTime, objRnd))
                    log.trace("add location: {}", objRnd.dynamic.location)
                }
            }
        }

        /**
         * Location components fall in [-10, 10), and velocity and angular velocity components in
         * [-1, 1). Mass, size and type are left untouched.
         */
        fun randomObject(rand: Random): DataObject {
            val obj = DataObject(UUID.randomUUID())
            obj.body.shape = DataShape.SPHERE
            obj.dynamic.location.set(randomVector(10F, rand))
            obj.dynamic.velocity.set(randomVector(1F, rand))
            obj.dynamic.angularVelocity.set(randomVector(1F, rand))
            randomColor(obj.render.color, rand)
            return obj
        }

        /**
         * Each channel is 0.5 plus a value in [-0.5, 0.5), which gives [0, 1). Alpha is always
         * fully opaque.
         */
        private fun randomColor(color: DataColor, rand: Random) = color.apply {
            r = 0.5F + rndAround(0.5F, rand)
            g = 0.5F + rndAround(0.5F, rand)
            b = 0.5F + rndAround(0.5F, rand)
            a = 1.0F
        }

        fun randomVector(len: Float, rand: Random) = DataVector(
                rndAround(len, rand),
                rndAround(len, rand),
                rndAround(len, rand))

        /**
         * x, y and z lie in [-len, len), and w is fixed at 1.
         */
        fun randomQ(len: Float, rand: Random) = DataQuaternion(
                rndAround(len, rand),
                rndAround(len, rand),
                rndAround(len, rand), 1f)

        // uniform value in [-f, f)
        private fun rndAround(f: Float, rand: Random) = 2F * f * rand.nextFloat() - f

        // six static walls enclosing the cube [-halfSize, halfSize]
        private fun createBoxAround(ws: WorldStateBlock, halfSize: Float) {
            // Each wall is one unit thick and sits just outside one face of the cube, covering
            // that face exactly.
            val initTime = 0F
            // These are the Z walls. With halfSize 30, this one spans z from -31 to -30 and the
            // next from 30 to 31, each covering 60 by 60 in x and y.
            ws.addEvent(MsgObjectAdd(initTime, blockObject(
                    DataVector(-halfSize, -halfSize, -halfSize - 1F),
                    DataVector(halfSize, halfSize, -halfSize))))
            ws.addEvent(MsgObjectAdd(initTime, blockObject(
                    DataVector(-halfSize, -halfSize, halfSize),
                    DataVector(halfSize, halfSize, halfSize + 1F))))

            // These are the Y walls: the floor below -halfSize, then the ceiling above halfSize.
            ws.addEvent(MsgObjectAdd(initTime, blockObject(
                    DataVector(-halfSize, -halfSize - 1F, -halfSize),
                    DataVector(halfSize, -halfSize, halfSize))))
            ws.addEvent(MsgObjectAdd(initTime, blockObject(
                    DataVector(-halfSize, halfSize, -halfSize),
                    DataVector(halfSize, halfSize + 1F, halfSize))))

            // These are the X walls, on the negative side and then the positive side.
            ws.addEvent(MsgObjectAdd(initTime, blockObject(
                    DataVector(-halfSize - 1F, -halfSize, -halfSize),
                    DataVector(-halfSize, halfSize, halfSize))))
            ws.addEvent(MsgObjectAdd(initTime, blockObject(
                    DataVector(halfSize, -halfSize, -halfSize),
                    DataVector(halfSize + 1F, halfSize, halfSize))))

        }

        /**
         * Turns two opposite corners into a box: the half extent is half their difference, and the
         * centre is from plus that half extent. For the first Z wall, (60, 60, 1) halved gives
         * (30, 30, 0.5), and the centre is (0, 0, -30.5). Mass 0 and the STATIC type keep it fixed
         * in Bullet.
         */
        private fun blockObject(from: DataVector, to: DataVector) =
            to.subtract(from).multLocal(0.5F).let { halfSize ->
                DataObject(UUID.randomUUID()).apply {
                    body.shape = DataShape.BOX
                    dynamic.location.set(from.add(halfSize))
                    body.mass = 0.0F
                    body.halfSize.set(halfSize)
                    body.type = DataObjType.STATIC
                    body.collisionGroup = CollisionGroup.GROUP_2
                    render.color.set(1.0F, 1.0F, 1.0F, 1.0F)
                    render.type = DataRender.TYPE_INVISIBLE
            }
        }
    }
}
