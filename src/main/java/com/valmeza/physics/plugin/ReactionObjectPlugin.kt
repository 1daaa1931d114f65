/*
 * Base class for plugins that only adjust objects on each step: collisions are ignored, subclasses
 * supply modifyObject, and by default only NPC and PLAYER objects are supported.
 */
package com.valmeza.physics.plugin

import com.valmeza.messages.data.props.DataObjType
import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper

abstract class ReactionObjectPlugin(val name: String, private val types: Set<DataObjType> = setOf(DataObjType.NPC, DataObjType.PLAYER)): ObjectPlugin {

    override val supportedTypes: Set<DataObjType>
        get() = types

    override fun name() = name

    override fun onCollision(obj: BodyWrapper, collideWith: BodyWrapper) {}

    abstract override fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper)
}
