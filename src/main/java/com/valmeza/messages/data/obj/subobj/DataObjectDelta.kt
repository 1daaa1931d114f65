/*
 * Groups three delta vectors, each starting at zero, with an optional render action string and a
 * stop-movement flag.
 */
package com.valmeza.messages.data.obj.subobj

import com.valmeza.messages.geometry.DataVector

data class DataObjectDelta(
    val locationDelta : DataVector = DataVector.zero(),
    val velocityDelta : DataVector = DataVector.zero(),
    val angularVelocityDelta : DataVector = DataVector.zero(),
    val renderAction: String? = null,
    val stopMovement: Boolean = false
){

}
