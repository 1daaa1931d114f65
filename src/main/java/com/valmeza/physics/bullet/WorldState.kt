/*
 * Wraps a jMonkeyEngine Bullet PhysicsSpace and keeps a UUID-keyed map of BodyWrapper entries in
 * step with it, so bodies can be built from DataObject descriptions, stepped in fixed increments
 * and read back out as data. Callers fill it with addObject, initFrom or copyFrom, advance it with
 * update, nudge single bodies with applyDelta, applyDynamic or applyAction, and export it with
 * copyStateTo or loadWorldStateFor. During each step the collision listener records touching pairs
 * into wasInContact and contacts and hands each pair to the plugins. Before each step,
 * applyObjectPlugins lets the same plugins alter every body. A set of processed event ids travels
 * with the state, so a copy taken from another WorldState carries it over.
 */
package com.valmeza.physics.bullet

import com.valmeza.common.counter.LocalCounter
import com.valmeza.common.reports.WsUpdateReporter
import com.valmeza.common.time.LocalTime
import com.valmeza.messages.data.obj.DataObject
import com.valmeza.messages.data.obj.DataObjectState
import com.valmeza.messages.data.obj.subobj.DataObjectDelta
import com.valmeza.messages.data.obj.subobj.DataObjectDyn
import com.valmeza.messages.data.props.DataObjType
import com.valmeza.messages.data.world.DataWorld
import com.valmeza.messages.event.EventId
import com.valmeza.messages.geometry.DataShape
import com.valmeza.messages.geometry.DataVector
import com.valmeza.physics.bullet.wrappers.BodyWrapper
import com.valmeza.physics.utils.ObjDataTransformer
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.SolverType
import com.jme3.bullet.collision.PhysicsCollisionGroupListener
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.collision.shapes.CylinderCollisionShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.bullet.util.NativeLibrary
import com.jme3.math.Vector3f
import java.util.UUID
import java.util.function.Consumer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * worldTime counts only simulated time: update adds whole multiples of calcStep, and the copy and
 * init methods overwrite it.
 */
class WorldState (
        val name: String,
        var worldTime: Float,
        val settings: WorldStateSettings
    ) {

    val log: Logger = LoggerFactory.getLogger(WorldState::class.java)

    /**
     * Corner bounds handed to the PhysicsSpace constructor, declaring the world as a cube from
     * -10000 to 10000 on each axis.
     */
    private val max = DataVector(10000F, 10000F, 10000F)
    private val min = DataVector(-10000F, -10000F, -10000F)
    /**
     * Read once at construction and used with solverType when createPhysicsSpace chooses a
     * constructor.
     */
    private val numSolvers = NativeLibrary.countThreads()
    private val solverType = SolverType.SI
    private val broadphaseType = PhysicsSpace.BroadphaseType.DBVT

    /**
     * Must stay above world: initWorld registers this listener, and Kotlin initialises properties
     * in declaration order, so moving it below would register an uninitialised value.
     */
    private val groupListener = groupListener()

    /**
     * Ids of events already applied to this state; setProcessedEvents replaces the whole set and
     * getProcessedEvents copies it out.
     */
    private val processedEvents = mutableSetOf<EventId>()

    val world = initWorld()
    /**
     * Each id here has its phBody added to world, and removeObject takes it out of both, which
     * keeps the two in step.
     */
    private val objects = mutableMapOf<UUID, BodyWrapper>()

    /**
     * Ids seen in any collision callback since the last clearContacted; the set only grows between
     * clears.
     */
    val wasInContact = mutableSetOf<UUID>()
    /**
     * Symmetric adjacency: a contact between A and B puts B under A and A under B. Nothing in this
     * class clears it, so pairs accumulate.
     */
    val contacts = mutableMapOf<UUID, MutableSet<UUID>>()

    /**
     * Sphere shapes cached by radius, so every sphere with the same halfSize.x shares one shape
     * instance.
     */
    private val sphereCollisionShapes = mutableMapOf<Float, SphereCollisionShape>()

    /**
     * Iterates the live map values, so the consumer must not add or remove objects while it runs.
     */
    fun iterateObjects(consumer: Consumer<BodyWrapper>) {
        for (element in objects.values) {
            consumer.accept(element)
        }
    }

    private fun groupListener(): PhysicsCollisionGroupListener {
        // Registered below for groups 1, 2 and 4. Returning true lets the collision go ahead, so
        // this listener only observes and notifies.
        return PhysicsCollisionGroupListener {
            pcoA: PhysicsCollisionObject, pcoB: PhysicsCollisionObject ->
            val o0 = pcoA.userObject as DataObject
            val o1 = pcoB.userObject as DataObject

            val id0 = o0.id
            val id1 = o1.id
            wasInContact.add(id0)
            wasInContact.add(id1)
            contacts.computeIfAbsent(id1) { mutableSetOf() }.add(id0)
            contacts.computeIfAbsent(id0) { mutableSetOf() }.add(id1)
            // Each plugin is called once for each side whose body type it supports, with that
            // side's wrapper first. When both types are supported it is called twice: A then B,
            // and B then A.
            settings.plugins.forEach {

                if (it.supportedTypes.contains(o0.body.type)) {
                    it.onCollision(objects[o0.id]!!, objects[o1.id]!!)
                }
                if (it.supportedTypes.contains(o1.body.type)) {
                    it.onCollision(objects[o1.id]!!, objects[o0.id]!!)
                }
            }
            true
        }
    }

    /**
     * Returns a fresh set of contacted ids, dropping ids removed since the contact and bodies of
     * type STATIC. wasInContact itself is left untouched.
     */
    fun getContacted() : Set<UUID> {
        return wasInContact
            .filter {
                val w = objects[it]
                w != null && w.objBody.type != DataObjType.STATIC
            }
            .toSet()
    }

    fun clearContacted() {
        wasInContact.clear()
    }

    private fun initWorld() : PhysicsSpace {
        return createPhysicsSpace(min, max, broadphaseType)
    }

    /**
     * solverType is fixed to SI, so the first branch is taken and the space is built with one
     * solver per native thread.
     */
    protected fun createPhysicsSpace(min: DataVector, max: DataVector, type: PhysicsSpace.BroadphaseType) : PhysicsSpace {
        val phSpace: PhysicsSpace = if (solverType == SolverType.SI) {
            val threads = NativeLibrary.countThreads()
            log.info("threads: $threads")
            PhysicsSpace(min.toJme(), max.toJme(), type, threads)
        } else if (numSolvers == 1) {
            PhysicsSpace(min.toJme(), max.toJme(), type, solverType)
        } else {
            throw IllegalArgumentException(String.format("num=%d, type=%s", numSolvers, solverType))
        }
        phSpace.setGravity(settings.gravity)
        // With zero max substeps, each world.update call advances by exactly the interval passed,
        // which update relies on for its fixed calcStep.
        phSpace.setMaxSubSteps(0)

        // The listener is registered for the three groups that addObject configures.
        phSpace.addCollisionGroupListener(groupListener, 1)
        phSpace.addCollisionGroupListener(groupListener, 2)
        phSpace.addCollisionGroupListener(groupListener, 4)

        return phSpace
    }

    /**
     * Only halfSize.x is used as the radius; y and z are ignored. For radius 0.5, the first call
     * builds the shape and later calls reuse it, while each call still gets its own rigid body.
     */
    private fun createSphere(halfSize: DataVector): PhysicsRigidBody {
        val shape = sphereCollisionShapes.computeIfAbsent(halfSize.x) {
            SphereCollisionShape(it)
        }
        return PhysicsRigidBody(shape)
    }

    private fun removeObject(props: DataObject) {
        removeObject(props.id)
    }

    /**
     * Removes from the map first and then from the physics space; an unknown id returns without
     * doing anything.
     */
    fun removeObject(id: UUID) {
        objects.remove(id)
            ?.apply {
                world.removeCollisionObject(this.phBody)
            } ?: return
    }

    /**
     * The reason text only feeds the logs. A reason starting with "by event" also dumps the
     * processed event ids when a duplicate is refused.
     */
    fun addObject(data: DataObject, reason: String) {
        if (objects[data.id] != null) {
            log.error("ws: {}: reason: {} object already added, ignore command", name, reason)
            if (reason.startsWith("by event")) {
                log.info("processed events: {}", processedEvents)
            }
            return
        }

        val shape = data.body.shape

        val halfSize = data.body.halfSize

        // An unsupported shape returns before anything is stored or added to the world.
        val phBody: PhysicsRigidBody = when(shape) {
            DataShape.SPHERE -> createSphere(halfSize)
            DataShape.CYLINDER -> createCylinder(halfSize)
            DataShape.CAPSULE -> {
                log.info("create capsule, halfSize: {}", halfSize)
                createCapsule(halfSize)
            }
            DataShape.BOX -> createBox(halfSize)
            else -> {
                log.warn("not supported shape: " + shape)
                return
            }
        }

        // Non-static bodies never go to sleep, so they keep being simulated even when at rest.
        if (data.body.type != DataObjType.STATIC) {
            phBody.setEnableSleep(false)
        }

        val wrapper = BodyWrapper(
            data.id,
            phBody,
            data.body.copy(),
            data.render.copy(),
            data.actions
        )
        // Stored in the map before the body enters the world, so any collision callback can
        // already find its wrapper by id.
        objects[data.id] = wrapper
        ObjDataTransformer.data2wrapper(data, wrapper)
        log.info("id: {}: location: {}", data.id, data.dynamic.location)
        phBody.setCollisionGroup(data.body.collisionGroup)

        // Group 1 collides with group 1 only, group 2 with group 1 only, and group 4 with no
        // group. Other group values keep whatever collide-with groups the body already has.
        when (data.body.collisionGroup) {
            1 -> {
                phBody.addCollideWithGroup(1)
                phBody.removeCollideWithGroup(4)
                phBody.removeCollideWithGroup(2)
            }
            2 -> {
                phBody.addCollideWithGroup(1)

                phBody.removeCollideWithGroup(4)
                phBody.removeCollideWithGroup(2)
            }
            4 -> {
                log.info("added no group object")
                phBody.removeCollideWithGroup(1)
                phBody.removeCollideWithGroup(2)
                phBody.removeCollideWithGroup(4)
            }
        }

        // Added last, after shape, data and collision groups are set.
        world.addCollisionObject(phBody)
    }

    private fun createCylinder(halfSize: DataVector): PhysicsRigidBody {
        // Axis index 2 makes Z the cylinder's main axis, with halfSize giving the half-extents.
        val shape = CylinderCollisionShape(halfSize.toJme(), 2)
        return PhysicsRigidBody(shape)
    }

    private fun createCapsule(halfSize: DataVector): PhysicsRigidBody {
        val radius = halfSize.x
        val height = halfSize.y * 2
        log.info("capsule, potential radius: {}, height: {}", radius, height)
        // The height argument is twice halfSize.y; for halfSize.y = 1 it is 2.
        val shape = CapsuleCollisionShape(0.5F, halfSize.y * 2)
        return PhysicsRigidBody(shape)
    }

    private fun createBox(halfSize: DataVector): PhysicsRigidBody {
        val shape = BoxCollisionShape(halfSize.toJme())
        return PhysicsRigidBody(shape)
    }

    /**
     * Runs whole calcStep steps while more than one step remains and drops the remainder. With
     * calcStep 0.02 and time2process 0.05, steps run at 0.05 and 0.03 left, the loop stops at
     * 0.01, and worldTime grows by 0.04. The remainder is not carried into the next call.
     */
    fun update(time2process: Float) {
        val calcStep = settings.calcStep
        LocalCounter.inc(WsUpdateReporter.updateWs)
        var timeLeft = time2process
        while (timeLeft > calcStep) {
            LocalCounter.inc(WsUpdateReporter.updateWorld)
            // Plugins act on every body before each step, so their changes take effect in that
            // same step.
            applyObjectPlugins(this, calcStep)
            world.update(calcStep, 0)
            timeLeft -= calcStep
        }

        worldTime += time2process - timeLeft
    }

    /**
     * Times one pass of all plugins over all bodies and logs when the pass exceeds 0.001 in
     * LocalTime's float units.
     */
    private fun applyObjectPlugins(ws: WorldState, delta: Float) {
        val start = LocalTime.currentFloatTime()
        ws.iterateObjects { o ->
            settings.plugins.forEach { p ->
                if (p.supportedTypes.contains(o.objBody.type)) {
                    p.modifyObject(ws, delta, o)
                }
            }
        }
        val end = LocalTime.currentFloatTime()
        val time = end - start
        if (time > 0.001) {
            log.info("TOO HIGH: plugin apply time: {}", time)
        }
    }

    /**
     * Returns a copy, so callers may remove objects while looping over it.
     */
    fun getObjectIds(): Set<UUID> {
        return objects.keys.toSet()
    }

    /**
     * An unknown id gives the shared DataObject.NOT_FOUND rather than null.
     */
    fun loadObjectData(id: UUID): DataObject {
        val data = DataObject(id)
        val wrapper = objects[data.id] ?: return DataObject.NOT_FOUND

        ObjDataTransformer.wrapper2Data(wrapper, data)

        return data
    }

    private fun loadObjectDyn(id: UUID): DataObjectDyn? {
        val dyn = DataObjectDyn()
        val wrapper = objects[id] ?: return null
        ObjDataTransformer.ph2dDyn(wrapper.phBody, dyn)

        return dyn
    }

    /**
     * Unlike addObject, an unknown id is only logged and no body is created.
     */
    fun applyDataObject(from: DataObject) {
        val wrapper = objects[from.id]
        if (wrapper == null) {
            log.info("body is not found ${from.id}")
            return
        }

        ObjDataTransformer.data2wrapper(from, wrapper)
    }

    /**
     * Objects new to this state are rebuilt from a data snapshot of the source, and existing ones
     * are copied wrapper to wrapper. Nothing is removed here; the callers do that.
     */
    private fun copyObjectsFrom(ws: WorldState) {
        ws.objects.forEach { (id, source) ->
            val wrapper = objects[id]
            if (wrapper == null) {
                val data = ws.loadObjectData(id)
                addObject(data, "copy object from WorldState: ${ws.name} ")
            } else {
                ObjDataTransformer.wrapper2wrapper(source, wrapper)
            }
        }
    }

    private fun copyObjectsFrom(ws: DataWorld) {
        ws.objects.forEach { obj ->
            val wrapper = objects[obj.id]
            if(wrapper == null) {
                addObject(obj, "copy object from DataWorld ")
            } else {
                ObjDataTransformer.data2wrapper(obj, wrapper)
            }
        }

    }

    /**
     * Makes this state match the given DataWorld: adds or updates its objects, sets the time, then
     * removes objects the DataWorld lacks. Each key is matched by a linear search of the list.
     */
    fun initFrom(ws: DataWorld, wsTime: Float) {
        copyObjectsFrom(ws)
        worldTime = wsTime

        // The id list is collected first because removeObject changes objects while the keys are
        // being scanned.
        val toDelete = objects.keys.filter { id -> ws.objects.none { it.id == id } }
        toDelete.forEach {
            removeObject(it)
        }
    }

    /**
     * Makes this state match another: objects are added or updated, processed events are replaced,
     * extra objects are removed and the time is taken over. A failure is logged with the last
     * stage reached and not rethrown, so the state may be left partly copied.
     */
    fun copyFrom(ws: WorldState) {
        var stage = "begin"
        try {
            log.debug("ws: {}, copy from: {}", name, ws.name)
            stage = "after log"
            copyObjectsFrom(ws)
            stage = "after copyObjectsFrom"

            setProcessedEvents(ws.getProcessedEvents())

            stage = "after setProcessedEvents"
            val toDelete = mutableSetOf<UUID>()

            val thisIds = objects.keys

            // Collecting ids first and removing them afterwards avoids changing objects.keys, a
            // live view, while iterating it.
            thisIds.forEach { id ->
                if (ws.objects[id] == null) {
                    log.info("ws: {}(copy from {}), remove object which should not exists, id={}", name, ws.name, id)
                    toDelete.add(id)
                }
            }

            stage = "after toDelete population"
            toDelete.forEach { removeObject(it) }
            stage = "after forEach"
            worldTime = ws.worldTime
        } catch (t: Throwable) {
            log.error("copyFrom error, stage: ${stage}", t)
        }
    }

    /**
     * Gives the same result as initFrom, but builds an id map first so each lookup takes constant
     * time.
     */
    fun copyFrom(ws: DataWorld, wsTime: Float) {
        val wsObjMap = mutableMapOf<UUID, DataObject>()
        ws.objects.forEach { obj -> wsObjMap[obj.id] = obj }

        copyObjectsFrom(ws)

        val toDelete = mutableListOf<UUID>()
        objects.keys.forEach { id ->
            val d = wsObjMap[id]
            if (d == null) {
                toDelete.add(id)
            }
        }
        toDelete.forEach { removeObject(it) }

        worldTime = wsTime
    }

    /**
     * Clears the target list before filling it, so it ends up holding exactly this state's
     * objects.
     */
    fun copyStateTo(ws: DataWorld) {
        ws.objects.clear()
        copyObjectsTo(ws)
    }

    private fun copyObjectsTo(ws: DataWorld) {
        objects.keys.forEach {
            ws.objects.add(loadObjectData(it))
        }
    }

    /**
     * Location and angular velocity are always added to the current values. Linear velocity is
     * either zeroed by stopMovement or added. An unknown id is ignored.
     */
    fun applyDelta(id: UUID, delta: DataObjectDelta) {
        log.debug("{}:{}: apply delta: {}", worldTime, name, delta)

        val wrapper = objects[id] ?: return
        val body = wrapper.phBody

        log.debug("obj location/speed: {}/{}", body.physicsLocation, body.linearVelocity)

        if (delta.stopMovement) {
            body.setLinearVelocity(Vector3f(0F, 0F, 0F))
        }
        else {
            body.setLinearVelocity(delta.velocityDelta.toJme().addLocal(body.linearVelocity))
        }
        body.setPhysicsLocation(delta.locationDelta.toJme().addLocal(body.physicsLocation))
        body.setAngularVelocity(delta.angularVelocityDelta.toJme().addLocal(body.angularVelocity))

        // A null renderAction leaves the current action in place, and an equal one is not
        // reassigned.
        delta.renderAction?.let { action ->
            if (action != wrapper.render.action2apply) {
                wrapper.render.action2apply = action
                log.debug("set action 2 apply: {}", action)
            }
        }
    }

    /**
     * Overwrites the body's dynamic values from the given data; an unknown id is ignored.
     */
    fun applyDynamic(id: UUID, from: DataObjectDyn) {
        val wrapper = objects[id] ?: return
        ObjDataTransformer.dDyn2ph(from, wrapper.phBody)
    }

    private fun loadObjectState(id: UUID): DataObjectState? {
        val dyn = loadObjectDyn(id) ?: return null
        val wrapper = objects[id] ?: return null

        return DataObjectState(id, wrapper.render.action2apply, dyn, wrapper.actions)
    }

    /**
     * Ids with no object are skipped, so the result can be shorter than contacted.
     */
    fun loadWorldStateFor(contacted: Set<UUID>): List<DataObjectState> {
        return contacted
            .mapNotNull { id -> loadObjectState(id) }
            .toList()
    }

    fun applyWorldState(states: List<DataObjectState>) {
        log.trace("{}: apply dynamic - {} | {}", name, states.size, objects.size)
        states.forEach { applyDynamic(it.id, it.dyn) }
    }

    /**
     * Enabling is idempotent: an action already present is not added twice.
     */
    fun applyAction(objId: UUID, action: String, enable: Boolean) {
        if (objects[objId] == null) {
            log.info("object not found")
        }
        val wrapper = objects[objId] ?: return
        val oActions = wrapper.actions
        if (enable) {
            log.debug(name + ": ED - enable " + action)
            if (!oActions.contains(action))
                oActions.add(action)
        } else {
            log.debug(name + ": ED - disable " + action)
            // removes every occurrence of the action
            @Suppress("ControlFlowWithEmptyBody")
            while (oActions.remove(action)) {
            }
        }
        log.debug(name + ": ED - actions after: " + oActions)
    }

    /**
     * Returns a copy, so later changes to this state do not show in the result.
     */
    fun getProcessedEvents() : Collection<EventId> {
        return processedEvents.toSet()
    }

    fun isProcessed(eventId: EventId) : Boolean {
        return processedEvents.contains(eventId)
    }

    /**
     * Replaces rather than merges: ids not in collection are dropped.
     */
    fun setProcessedEvents(collection: Collection<EventId>) {
        log.trace("ws: {}, setProcessedEvents: {} ", name, collection)
        clearProcessedEvents()
        processedEvents.addAll(collection)
    }

    fun clearProcessedEvents() {
        log.trace("ws: {}, clearProcessedEvents", name)
        processedEvents.clear()
    }

    fun deleteProcessedEvents(eIds: Collection<EventId>) {
        log.trace("ws: {}, deleteProcessedEvents: {}", name, eIds)

        processedEvents.removeAll(eIds.toSet())
    }

    fun addProcessedEvents(eventId: EventId) {
        log.trace("ws: {}, addProcessedEvents: {}", name, eventId)
        processedEvents.add(eventId)
    }
}
