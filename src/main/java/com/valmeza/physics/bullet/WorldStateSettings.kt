/*
 * Settings for a world-state block: stable-state switch, update period in milliseconds, gravity,
 * step and plugins.
 */
package com.valmeza.physics.bullet

import com.valmeza.physics.plugin.ObjectPlugin
import com.jme3.math.Vector3f

data class WorldStateSettings(
    var stableRequired: Boolean,
    var stateUpdateMs: Long,
    val gravity: Vector3f,
    val calcStep: Float = 0.01f,
    val plugins: List<ObjectPlugin> = listOf()
)
