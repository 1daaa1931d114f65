/*
 * Holds a quaternion as four mutable floats that Jackson writes as a four-element array, and
 * reproduces jME Quaternion math for rotating and composing DataVector values. Conversions to and
 * from jME Quaternion copy components, so no state is shared. Local methods, set and the fromAngle
 * methods overwrite the receiver (multLocal(v) overwrites the vector) and return it. The others
 * return a new object or fill a given store.
 */
package com.valmeza.messages.geometry

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import com.jme3.math.FastMath
import com.jme3.math.Quaternion

@JsonFormat(shape = JsonFormat.Shape.ARRAY)
class DataQuaternion(
    var x : Float,
    var y : Float,
    var z : Float,
    var w : Float
) {
    /**
     * Gives all zeros, which isZero reports as true; this is not the identity rotation (0, 0, 0,
     * 1).
     */
    constructor() : this(0f, 0f, 0f, 0f)

    companion object {
        fun zero() = DataQuaternion(0f, 0f, 0f, 0f)
    }

    fun toJme(quaternion: Quaternion): Quaternion {
        quaternion.set(x, y, z, w)
        return quaternion
    }

    /**
     * The axis is normalized into a new vector and left unchanged. A zero axis yields the
     * identity.
     */
    fun fromAngleAxis(angle: Float,
                      axis: DataVector): DataQuaternion {
        val normAxis = axis.normalize()
        fromAngleNormalAxis(angle, normAxis)
        return this
    }

    fun mult(v: DataVector) : DataVector {
        return mult(v, null)
    }

    /**
     * Rotates v in place by the expansion of q v q*, copying v's components first so each output
     * uses the originals. A non-unit quaternion also scales v. Example: a 90 degree turn about z,
     * (0, 0, 0.7071, 0.7071), maps (1, 0, 0) to (0.5 - 0.5, 2 * 0.7071 * 0.7071, 0) = (0, 1, 0).
     */
    fun multLocal(v: DataVector) : DataVector {
        val vx = v.x
        val vy = v.y
        val vz = v.z

        val x2 = w * w * vx + 2 * y * w * vz - 2 * z * w * vy + x * x * vx + 2 * y * x * vy + 2 * z * x * vz - z * z * vx -
                y * y * vx

        val y2 = ((((2 * x * y * vx + y * y * vy) + 2 * z * y * vz) + 2 * w * z * vx) - z * z * vy) + w * w * vy - 2 * x * w * vz -
                x * x * vy

        v.z = 2 * x * z * vx + 2 * y * z * vy + z * z * vz - 2 * w * y * vx - y * y * vz + 2 * w * x * vy -
                x * x * vz + w * w * vz

        v.x = x2
        v.y = y2

        return v
    }

    /**
     * Stores the product this * q in this. Every field is read before or in the w line, the first
     * write, so q may be this itself.
     */
    fun multLocal(q: DataQuaternion) : DataQuaternion{
        val qx = x * q.w + y * q.z - z * q.y + w * q.x
        val qy = -x * q.z + y * q.w + z * q.x + w * q.y
        val qz = x * q.y - y * q.x + z * q.w + w * q.z
        w = -x * q.x - y * q.y - z * q.z + w * q.w
        x = qx
        y = qy
        z = qz
        return this
    }

    fun multLocal(qx: Float, qy: Float, qz: Float, qw: Float) : DataQuaternion {
        val rx = x * qw + y * qz - z * qy + w * qx
        val ry = -x * qz + y * qw + z * qx + w * qy
        val rz = x * qy - y * qx + z * qw + w * qz
        w = -x * qx - y * qy - z * qz + w * qw
        x = rx
        y = ry
        z = rz
        return this
    }

    /**
     * A null store gets a new vector. store may be v itself, since v is copied before any write.
     */
    fun mult(v: DataVector, store: DataVector?) : DataVector {
        var store = store
        if (store == null) {
            store = DataVector(0f, 0f, 0f)
        }
        if (v.x == 0f && v.y == 0f && v.z == 0f) {
            store.set(0f, 0f, 0f)
        } else {
            val vx = v.x
            val vy = v.y
            val vz = v.z
            store.x = w * w * vx + 2 * y * w * vz - 2 * z * w * vy + x * x * vx + 2 * y * x * vy + 2 * z * x * vz - z * z * vx -
                    y * y * vx

            store.y = ((((2 * x * y * vx + y * y * vy) + 2 * z * y * vz) + 2 * w * z * vx) - z * z * vy) + w * w * vy - 2 * x * w * vz -
                    x * x * vy

            store.z = 2 * x * z * vx + 2 * y * z * vy + z * z * vz - 2 * w * y * vx - y * y * vz + 2 * w * x * vy -
                    x * x * vz + w * w * vz
        }
        return store
    }

    fun mult(scalar : Float) : DataQuaternion {
        return DataQuaternion(scalar * x, scalar * y, scalar * z, scalar * w)
    }

    fun multLocal(scalar : Float) : DataQuaternion {
        w *= scalar
        x *= scalar
        y *= scalar
        z *= scalar
        return this
    }

    private fun loadIdentity() {
        x = 0f
        y = 0f
        z = 0f
        w = 1f
    }

    /**
     * Expects a unit axis and an angle in radians, and does not normalize the axis; a zero axis
     * gives the identity. Example: pi about (0, 0, 1) gives w = cos(pi / 2), about 0, and z = 1.
     */
    fun fromAngleNormalAxis(angle: Float, axis: DataVector) : DataQuaternion {
        if (axis.x == 0f && axis.y == 0f && axis.z == 0f) {
            loadIdentity()
        } else {
            val halfAngle = 0.5f * angle
            val sin = FastMath.sin(halfAngle)
            w = FastMath.cos(halfAngle)
            x = sin * axis.x
            y = sin * axis.y
            z = sin * axis.z
        }
        return this
    }

    fun set(quaternion: Quaternion): DataQuaternion {
        x = quaternion.x
        y = quaternion.y
        z = quaternion.z
        w = quaternion.w
        return this
    }

    fun set(quaternion: DataQuaternion): DataQuaternion {
        x = quaternion.x
        y = quaternion.y
        z = quaternion.z
        w = quaternion.w
        return this
    }

    /**
     * Kept out of Jackson output, which would otherwise add this is-getter as an extra array
     * element.
     */
    @JsonIgnore
    fun isZero(): Boolean {
        return w == 0f && x == 0f && y == 0f && z == 0f
    }

    /**
     * Returns the angle in radians and writes a unit axis, assuming a unit quaternion. With no
     * vector part it gives angle 0 and axis (1, 0, 0). Example: (0, 0, 0.7071, 0.7071) gives pi /
     * 2 about (0, 0, 1).
     */
    fun toAngleAxis(axisStore: DataVector): Float {
        val sqrLength = x * x + y * y + z * z
        var angle = 0f
        if (sqrLength == 0f) {
            angle = 0f
            axisStore.x = 1f
            axisStore.y = 0f
            axisStore.z = 0f
        } else {
            angle = 2.0f * FastMath.acos(w)
            val invLength = 1f / FastMath.sqrt(sqrLength)
            axisStore.x = x * invLength
            axisStore.y = y * invLength
            axisStore.z = z * invLength
        }

        return angle
    }

}
