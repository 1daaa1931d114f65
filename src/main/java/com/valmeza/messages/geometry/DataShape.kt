/*
 * Jackson writes these shapes as ordinal integers, so their order sets the serialized values.
 */
package com.valmeza.messages.geometry

import com.fasterxml.jackson.annotation.JsonFormat

@JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
enum class DataShape {
    SPHERE,
    BOX,
    CYLINDER,
    CAPSULE
}
