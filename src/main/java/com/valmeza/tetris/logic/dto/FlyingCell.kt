/*
 * State of one moving cell: position, velocity, scene geometry, and elapsed lifetime that starts
 * at zero.
 */
package com.valmeza.tetris.logic.dto

import com.jme3.math.Vector3f
import com.jme3.scene.Geometry

data class FlyingCell(var position: Vector3f, var velocity: Vector3f, val geometry: Geometry, var lifeTime: Float = 0f)
