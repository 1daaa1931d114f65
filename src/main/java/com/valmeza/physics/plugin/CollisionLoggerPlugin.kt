/*
 * Plugin for NPC, player, regular and static bodies that changes nothing per step and only logs
 * the ids of both bodies for each collision reported to it.
 */
package com.valmeza.physics.plugin

import com.valmeza.messages.data.props.DataObjType
import com.valmeza.physics.bullet.WorldState
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CollisionLoggerPlugin : ReactionObjectPlugin("simple monkey plugin", setOf(DataObjType.NPC, DataObjType.PLAYER, DataObjType.REGULAR, DataObjType.STATIC)) {
    val log: Logger = LoggerFactory.getLogger(CollisionLoggerPlugin::class.java)

    override fun modifyObject(state: WorldState, delta: Float, wrapper: BodyWrapper) {

    }

    override fun onCollision(obj: BodyWrapper, collideWith: BodyWrapper) {
        log.info("collide {} -- {}", obj.id, collideWith.id)
    }
}
