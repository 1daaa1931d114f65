package com.valmeza.physics

import com.jme3.math.Vector3f
import com.jme3.system.NativeLibraryLoader
import com.valmeza.messages.MsgObjectAdd
import com.valmeza.messages.data.props.DataObjType
import com.valmeza.physics.bullet.WorldStateBlockClient
import com.valmeza.physics.bullet.WorldStateSettings
import com.valmeza.physics.plugin.AngularVelocityXZLimitPlugin
import com.valmeza.physics.plugin.LinearVelocityLimitPlugin
import com.valmeza.physics.utils.ObjGenHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import kotlin.random.Random

class PhysicsWorldTest {

    @Test
    fun bodiesFallUnderGravityAndPluginsHoldTheirLimits() {
        NativeLibraryLoader.loadNativeLibrary("bulletjme", true)
        val rand = Random(7)
        val npcIds = mutableSetOf<UUID>()
        val built = ArrayBlockingQueue<WorldStateBlockClient>(1)
        // Bullet wants its spaces stepped on the thread that made them.
        val thread = Thread {
            val block = WorldStateBlockClient(
                WorldStateSettings(
                    false, 16, Vector3f(0f, -9.81f, 0f), 0.01f,
                    listOf(LinearVelocityLimitPlugin(3f), AngularVelocityXZLimitPlugin(0.5f, 10f))
                )
            )
            ObjGenHelper.initState(block, 3, rand) // and six static walls
            repeat(3) {
                val npc = ObjGenHelper.randomObject(rand).apply { body.type = DataObjType.NPC }
                npc.dynamic.angularVelocity.set(ObjGenHelper.randomVector(5f, rand))
                npcIds.add(npc.id)
                block.addEvent(MsgObjectAdd(0f, npc))
            }
            built.put(block)
            block.startProcessing()
        }
        thread.start()
        val block = built.take()
        try {
            val startY = mutableMapOf<UUID, Float>()
            Thread.sleep(300)
            block.readyState { ws -> ws.iterateObjects { startY[it.id] = it.phBody.getPhysicsLocation(null).y } }
            Thread.sleep(1500)
            var seen = 0
            block.readyState { ws ->
                ws.iterateObjects { w ->
                    seen++
                    if (w.phBody.mass == 0f) {
                        assertEquals(startY.getValue(w.id), w.phBody.getPhysicsLocation(null).y, "wall ${w.id} stays")
                        return@iterateObjects
                    }
                    assertTrue(w.phBody.getPhysicsLocation(null).y < startY.getValue(w.id) - 1f, "body ${w.id} falls")
                    if (w.id in npcIds) {
                        assertTrue(w.phBody.getLinearVelocity(null).length() <= 3f + 0.5f, "linear speed held")
                        assertTrue(w.phBody.getAngularVelocity(null).length() <= 0.5f + 0.2f, "spin held near its limit")
                    }
                }
            }
            assertEquals(12, seen)
        } finally {
            block.enabled = false
            thread.join(2000)
        }
    }
}
