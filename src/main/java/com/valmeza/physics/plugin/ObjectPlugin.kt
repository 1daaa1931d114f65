/*
 * Contract for per-body behaviour: per-step modifyObject with the world and time delta, a
 * collision callback, and declared object types.
 */
package com.valmeza.physics.plugin

import com.valmeza.messages.data.props.DataObjType
import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper

interface ObjectPlugin {
    fun name(): String

    val supportedTypes: Set<DataObjType>

    fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper)

    fun onCollision(obj: BodyWrapper, collideWith: BodyWrapper)
}
