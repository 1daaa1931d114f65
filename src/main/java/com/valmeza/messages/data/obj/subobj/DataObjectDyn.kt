/*
 * Holds an object's dynamic state: location, velocity, angular velocity, rotation, forces and
 * torque, all starting at zero.
 */
package com.valmeza.messages.data.obj.subobj

import com.valmeza.messages.geometry.DataQuaternion
import com.valmeza.messages.geometry.DataVector
import com.fasterxml.jackson.annotation.JsonFormat

/**
 * Written by Jackson as a positional JSON array, so field order is part of the format.
 */
@JsonFormat(shape = JsonFormat.Shape.ARRAY)
data class DataObjectDyn(
    val location : DataVector = DataVector.zero(),
    val velocity : DataVector = DataVector.zero(),
    val angularVelocity : DataVector = DataVector.zero(),
    var rotation : DataQuaternion = DataQuaternion.zero(),
    val forces : DataVector = DataVector.zero(),
    val torque : DataVector = DataVector.zero()
) {

}
