/*
 * Mutable RGBA color of four floats that default to 1 and are written as a JSON array. Both set
 * overloads overwrite all four channels in place.
 */
package com.valmeza.messages.data.props

import com.fasterxml.jackson.annotation.JsonFormat

@JsonFormat(shape = JsonFormat.Shape.ARRAY)
data class DataColor(
        var r : Float = 1f,
        var g : Float = 1f,
        var b : Float = 1f,
        var a : Float = 1f
) {

    fun set(color: DataColor) {
        this.r = color.r
        this.g = color.g
        this.b = color.b
        this.a = color.a
    }

    operator fun set(r : Float, g : Float, b : Float, a : Float) {
        this.r = r
        this.g = g
        this.b = b
        this.a = a
    }

}
