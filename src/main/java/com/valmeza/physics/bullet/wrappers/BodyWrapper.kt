/*
 * Bundles one object's id, its Bullet rigid body, its body and render data, and a mutable list of
 * action strings that plugins read.
 */
package com.valmeza.physics.bullet.wrappers

import com.valmeza.messages.data.obj.subobj.DataObjectBody
import com.valmeza.messages.data.obj.subobj.DataRender
import com.jme3.bullet.objects.PhysicsRigidBody
import java.util.UUID

class BodyWrapper(
        val id: UUID,
        val phBody: PhysicsRigidBody,
        var objBody: DataObjectBody,
        val render: DataRender,
        var actions: MutableList<String> = mutableListOf()
)
