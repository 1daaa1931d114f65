/*
 * Holds a mutable three-float vector that Jackson writes as an array in x, y, z order, and
 * converts to and from jME Vector3f by copying. Arithmetic comes in pairs: the plain form returns
 * a new vector, and the Local form changes this and returns it. equals, hashCode and compareTo all
 * treat 0f and -0f as equal.
 */
package com.valmeza.messages.geometry

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.jme3.math.FastMath
import com.jme3.math.Vector3f

@JsonFormat(shape = JsonFormat.Shape.ARRAY)
@JsonPropertyOrder(alphabetic = true)
data class DataVector(
        var x : Float = 0f,
        var y : Float = 0f,
        var z : Float = 0f
) : Comparable<DataVector> {
    companion object {
        fun zero() = DataVector(0f, 0f, 0f)
        fun half() = DataVector(0.5f, 0.5f, 0.5f)
    }

    fun toJme() : Vector3f {
        return toJme(Vector3f())
    }

    fun toJme(vector : Vector3f) : Vector3f {
        vector.set(x, y, z)
        return vector
    }

    /**
     * Always returns a new vector. A squared length of 0 or 1 is copied as is, which avoids
     * dividing by zero. Example: (3, 0, 4) has 25, so norm 0.2 gives (0.6, 0, 0.8).
     */
    fun normalize(): DataVector {
        val length = x * x + y * y + z * z
        return if (length != 1f && length != 0f) {
            val norm = 1.0f / FastMath.sqrt(length)
            DataVector(x * norm, y * norm, z * norm)
        } else {
            copy()
        }
    }

    fun set(x : Float, y : Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }

    fun set(vector: Vector3f) {
        this.x = vector.x
        this.y = vector.y
        this.z = vector.z
    }

    fun set(vector: DataVector) {
        this.x = vector.x
        this.y = vector.y
        this.z = vector.z
    }

    fun subtract(v: DataVector) : DataVector {
        return DataVector(x - v.x, y - v.y, z - v.z)
    }

    fun subtract(v: Vector3f) : DataVector {
        return DataVector(x - v.x, y - v.y, z - v.z)
    }

    fun subtractLocal(v: DataVector) : DataVector {
        x -= v.x
        y -= v.y
        z -= v.z
        return this
    }

    /**
     * Squared length, with no square root: (3, 0, 4) gives 25.
     */
    fun dist() = x * x + y * y + z * z

    fun add(v: DataVector) : DataVector {
        return DataVector(x + v.x, y + v.y, z + v.z)
    }

    fun addLocal(v: DataVector) : DataVector {
        x += v.x
        y += v.y
        z += v.z
        return this
    }

    fun mult(c: Float): DataVector {
        return DataVector(x * c, y * c, z * c)
    }

    fun multLocal(c: Float): DataVector {
        x *= c
        y *= c
        z *= c
        return this
    }

    /**
     * Compares with float ==, so 0f and -0f count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is DataVector) {
            return x == other.x && y == other.y && z == other.z
        }
        return false
    }

    /**
     * Hashes the components plus 0f, which turns -0 into 0, as equals takes them for equal.
     */
    override fun hashCode(): Int = ((x + 0f).hashCode() * 31 + (y + 0f).hashCode()) * 31 + (z + 0f).hashCode()

    /**
     * Orders by x, then y, then z, returning the sign of the first differing component. For
     * example, (1, 5, 0) against (1, 2, 9) gives 1.
     */
    override fun compareTo(other: DataVector): Int {
        return if (x != other.x) {
            Math.signum(x - other.x).toInt()
        } else if (y != other.y) {
            Math.signum(y - other.y).toInt()
        } else {
            Math.signum(z - other.z).toInt()
        }
    }
}
