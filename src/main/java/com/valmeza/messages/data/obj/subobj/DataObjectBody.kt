/*
 * Holds a data object's physical body settings (kind, shape, mass, half size, surface and damping
 * values, collision group), each with a default. copyFrom overwrites this instance in place from
 * another, and copy builds a default instance and fills it through copyFrom.
 */
package com.valmeza.messages.data.obj.subobj

import com.valmeza.messages.data.props.DataObjType
import com.valmeza.messages.geometry.CollisionGroup
import com.valmeza.messages.geometry.DataShape
import com.valmeza.messages.geometry.DataVector
import com.fasterxml.jackson.annotation.JsonFormat

/**
 * Jackson writes this as a JSON array in constructor order instead of a named object, so
 * reordering or inserting parameters changes the wire format.
 */
@JsonFormat(shape = JsonFormat.Shape.ARRAY)
data class DataObjectBody(
    var type : DataObjType = DataObjType.REGULAR,
    var shape : DataShape = DataShape.SPHERE,
    var mass : Float = 1.0f,
    var halfSize : DataVector = DataVector(1f, 1f, 1f),
    var restitution : Float = 1f,
    var friction : Float = 0.5f,
    var linearDamping : Float = 0.0f,
    var angularDamping : Float = 0.0f,
    var contactDamping : Float = 0.1f,
    var angularFactor : Float = 1f,
    var collisionGroup : Int = CollisionGroup.GROUP_1
){
    fun copyFrom(body : DataObjectBody) : DataObjectBody{

        type = body.type
        shape = body.shape
        mass = body.mass
        // halfSize is filled through set on the existing vector instead of being reassigned,
        // unlike every other field here.
        halfSize.set(body.halfSize)
        restitution = body.restitution
        friction = body.friction
        linearDamping = body.linearDamping
        angularDamping = body.angularDamping
        contactDamping = body.contactDamping
        angularFactor = body.angularFactor
        collisionGroup = body.collisionGroup

        return this
    }

    fun copy() : DataObjectBody{

        val copy = DataObjectBody()
        return copy.copyFrom(this)
    }
}
