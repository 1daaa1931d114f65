/*
 * Runs Bullet physics worlds with chosen plugins and checks their effect after real time has
 * passed. Each world is built, filled and then stepped on one background thread, while the test
 * thread waits for the built block, sleeps, and reads object states through readyState. The first
 * test drops random bodies and NPCs under velocity limits and checks that walls stay put, every
 * body falls, and NPC speeds stay near their limits. The second gives three NPCs strong spin about
 * X or Z and expects NonFlyingPlugin to leave them with none. Each test stops processing by
 * clearing enabled and then joins the thread.
 */
package com.valmeza.physics

import com.jme3.math.Vector3f
import com.jme3.system.NativeLibraryLoader
import com.valmeza.messages.MsgObjectAdd
import com.valmeza.messages.data.props.DataObjType
import com.valmeza.messages.geometry.DataVector
import com.valmeza.physics.bullet.WorldStateBlockClient
import com.valmeza.physics.bullet.WorldStateSettings
import com.valmeza.physics.plugin.AngularVelocityXZLimitPlugin
import com.valmeza.physics.plugin.LinearVelocityLimitPlugin
import com.valmeza.physics.plugin.NonFlyingPlugin
import com.valmeza.physics.plugin.ObjectPlugin
import com.valmeza.physics.utils.ObjGenHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import kotlin.random.Random

class PhysicsWorldTest {

    /** Builds a world with these plugins on its own thread (Bullet steps a space on the thread that made it). */
    private fun world(plugins: List<ObjectPlugin>, fill: (WorldStateBlockClient) -> Unit): Pair<WorldStateBlockClient, Thread> {
        // The native Bullet library is loaded before any physics object is made.
        NativeLibraryLoader.loadNativeLibrary("bulletjme", true)
        // Has capacity one: the worker puts the block once it is filled, and take blocks the
        // caller until then.
        val built = ArrayBlockingQueue<WorldStateBlockClient>(1)
        val thread = Thread {
            val block = WorldStateBlockClient(WorldStateSettings(false, 16, Vector3f(0f, -9.81f, 0f), 0.01f, plugins))
            fill(block)
            built.put(block)
            // Called after put, so the caller already has the block while this thread goes on to
            // process it.
            block.startProcessing()
        }
        thread.start()
        return built.take() to thread
    }

    @Test
    fun bodiesFallUnderGravityAndPluginsHoldTheirLimits() {
        // A fixed seed gives the same random objects on every run.
        val rand = Random(7)
        val npcIds = mutableSetOf<UUID>()
        val (block, thread) = world(listOf(LinearVelocityLimitPlugin(3f), AngularVelocityXZLimitPlugin(0.5f, 10f))) { block ->
            ObjGenHelper.initState(block, 3, rand) // and six static walls
            repeat(3) {
                val npc = ObjGenHelper.randomObject(rand).apply { body.type = DataObjType.NPC }
                npc.dynamic.angularVelocity.set(ObjGenHelper.randomVector(5f, rand))
                npcIds.add(npc.id)
                block.addEvent(MsgObjectAdd(0f, npc))
            }
        }
        try {
            val startY = mutableMapOf<UUID, Float>()
            // Lets the added objects enter the world before their start heights are taken.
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
                    // A dynamic body must be more than one unit below where it was 1.5 s earlier.
                    assertTrue(w.phBody.getPhysicsLocation(null).y < startY.getValue(w.id) - 1f, "body ${w.id} falls")
                    if (w.id in npcIds) {
                        // Each check allows a margin over the plugin's limit: 0.5 on linear speed
                        // and 0.2 on spin.
                        assertTrue(w.phBody.getLinearVelocity(null).length() <= 3f + 0.5f, "linear speed held")
                        assertTrue(w.phBody.getAngularVelocity(null).length() <= 0.5f + 0.2f, "spin held near its limit")
                    }
                }
            }
            // Twelve objects: three from initState, its six static walls, and the three NPCs added
            // here.
            assertEquals(12, seen)
        } finally {
            block.enabled = false
            thread.join(2000)
        }
    }

    @Test
    fun nonFlyingStopsStrongSpinAboutXOrZEitherWay() {
        val (block, thread) = world(listOf(NonFlyingPlugin())) { block ->
            listOf(DataVector(-5f, 0f, 0f), DataVector(0f, 0f, -5f), DataVector(5f, 0f, 0f)).forEachIndexed { i, spin ->
                block.addEvent(MsgObjectAdd(0f, ObjGenHelper.randomObject(Random(i)).apply {
                    body.type = DataObjType.NPC
                    // Places the bodies at x 0, 5 and 10 so they stay apart.
                    dynamic.location.set(DataVector(5f * i, 0f, 0f)) // apart, so nothing collides
                    dynamic.angularVelocity.set(spin)
                }))
            }
        }
        try {
            // After half a second of stepping, every angular velocity must be exactly zero.
            Thread.sleep(500)
            block.readyState { ws ->
                ws.iterateObjects { w -> assertEquals(Vector3f.ZERO, w.phBody.getAngularVelocity(null), "spin of ${w.id}") }
            }
        } finally {
            block.enabled = false
            thread.join(2000)
        }
    }
}
