/*
 * Keeps a set of decorative objects spinning and orbiting in the scene whenever no game, network
 * game or replay state is enabled. initialize reads the user's on/off flag and chosen theme from
 * the local store and builds one renderer per theme. createFloatingFigures then hangs NUM_FIGURES
 * child nodes under one named parent on the root, and each child gets random spin and orbit values
 * and is filled by the renderer for the current theme. Every frame, update shows or hides that
 * parent, creates the figures if they are missing, and advances each one's spin and elliptical
 * orbit. The floatingFigures list and the named node are kept in step, because
 * clearFloatingFigures empties both and createFloatingFigures always clears first.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.TetrisUI
import com.valmeza.tetris.ui.states.renderers.BirthdayRenderer
import com.valmeza.tetris.ui.states.renderers.ChessRenderer
import com.valmeza.tetris.ui.states.renderers.FloatingObjectRenderer
import com.valmeza.tetris.ui.states.renderers.FootballRenderer
import com.valmeza.tetris.ui.states.renderers.HeartsRenderer
import com.valmeza.tetris.ui.states.renderers.HockeyRenderer
import com.valmeza.tetris.ui.states.renderers.OlympicRenderer
import com.valmeza.tetris.ui.states.renderers.SnowflakesRenderer
import com.valmeza.tetris.ui.states.renderers.TetrisFiguresRenderer
import com.jme3.app.Application
import com.jme3.app.state.BaseAppState
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import java.time.LocalDate
import java.time.Month
import java.time.MonthDay
import java.util.Random
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisFloatingFiguresState : BaseAppState() {

    /**
     * Each theme carries yearless day ranges and a priority, and getObjectTypeByDate picks the
     * applicable theme with the highest priority. For example, a day inside both the OLYMPIC and
     * HEARTS ranges gives HEARTS (2 beats 1). AUTO has no ranges, so it is never applicable and is
     * never picked by date.
     */
    enum class FloatingObjectType(
        val dateRanges: List<Pair<MonthDay, MonthDay>> = emptyList(),
        val priority: Int = 0 // Higher priority overrides lower ones
    ) {
        AUTO, // Automatically select based on date

        // Default always applicable
        TETRIS_FIGURES(listOf(Pair(MonthDay.of(Month.JANUARY, 1), MonthDay.of(Month.DECEMBER, 31))), 0),

        SNOWFLAKES(listOf(Pair(MonthDay.of(Month.DECEMBER, 25), MonthDay.of(Month.JANUARY, 10))), 1),
        OLYMPIC(listOf(Pair(MonthDay.of(Month.FEBRUARY, 5), MonthDay.of(Month.FEBRUARY, 22))), 1),
        HEARTS(listOf(Pair(MonthDay.of(Month.FEBRUARY, 12), MonthDay.of(Month.FEBRUARY, 15))), 2),
        /**
         * Each of these ranges has start equal to end, so it takes the non-wrapping branch and
         * matches that single day only. Its priority of 3 beats every other theme on those days.
         */
        BIRTHDAY(listOf(
            Pair(MonthDay.of(Month.JANUARY, 7), MonthDay.of(Month.JANUARY, 7)),
            Pair(MonthDay.of(Month.JANUARY, 11), MonthDay.of(Month.JANUARY, 11)),
            Pair(MonthDay.of(Month.JANUARY, 29), MonthDay.of(Month.JANUARY, 29)),
            Pair(MonthDay.of(Month.APRIL, 30), MonthDay.of(Month.APRIL, 30)),
            Pair(MonthDay.of(Month.MAY, 16), MonthDay.of(Month.MAY, 16)),
            Pair(MonthDay.of(Month.MAY, 17), MonthDay.of(Month.MAY, 17)),
            Pair(MonthDay.of(Month.JUNE, 13), MonthDay.of(Month.JUNE, 13)),
            Pair(MonthDay.of(Month.JULY, 1), MonthDay.of(Month.JULY, 1)),
            Pair(MonthDay.of(Month.AUGUST, 16), MonthDay.of(Month.AUGUST, 16))
        ), 3),
        FOOTBALL(listOf(Pair(MonthDay.of(Month.JUNE, 11), MonthDay.of(Month.JULY, 19))), 1),
        HOCKEY(listOf(Pair(MonthDay.of(Month.MAY, 8), MonthDay.of(Month.MAY, 31))), 1),
        CHESS_RAPID_BLITZ(listOf(Pair(MonthDay.of(Month.DECEMBER, 26), MonthDay.of(Month.DECEMBER, 30))), 1),
        CHESS_CHAMPIONSHIP(listOf(Pair(MonthDay.of(Month.NOVEMBER, 23), MonthDay.of(Month.DECEMBER, 17))), 1);

        /**
         * Going through MonthDay drops the year, so each range matches the same days every year.
         */
        fun isApplicable(date: LocalDate): Boolean {
            val day = MonthDay.from(date)
            return dateRanges.any { (start, end) ->
                if (start.isAfter(end)) { // Range crosses year boundary (e.g., Dec 25 to Jan 10)
                    // A wrapping range matches every day except those strictly after its end and
                    // strictly before its start. Both endpoints count as inside.
                    !(day.isBefore(start) && day.isAfter(end))
                } else {
                    // Both ends are inclusive, so a day equal to start or end matches.
                    !day.isBefore(start) && !day.isAfter(end)
                }
            }
        }
    }

    /**
     * Per-figure animation state. ellipsePhase is the only mutable field, and update advances it
     * each frame. The radii and speed describe the orbit, and ellipseRotation turns that orbit
     * within its plane.
     */
    private data class FloatingFigure(
        val node: Node,
        val figureState: FigureState,
        val rotationAxis: Vector3f,
        val rotationSpeed: Float,
        val ellipseRadiusX: Float,
        val ellipseRadiusY: Float,
        val ellipseSpeed: Float,
        var ellipsePhase: Float,
        val ellipseRotation: Float, // Rotation of the ellipse plane
        val initialZ: Float // Initial Z position
    )

    /**
     * These are set in initialize, so reading them before the state is attached throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var tetris: TetrisUI
    protected lateinit var camera: Camera
    protected lateinit var msgs: Messages
    protected lateinit var rootNode: Node

    /**
     * This is the persisted user preference, separate from BaseAppState's own isEnabled. Creation
     * in update and setFloatingObjectType requires both to be true.
     */
    private var enabled: Boolean = DEFAULT_ENABLED
    private var objectType: FloatingObjectType = DEFAULT_OBJECT_TYPE
    /**
     * An empty list is treated as "figures not yet created" by onEnable and update.
     */
    private val floatingFigures: MutableList<FloatingFigure> = ArrayList()
    private lateinit var figureTypes: List<FigureType>
    private lateinit var figures: List<FigureThe>
    
    /**
     * Renderers are built once in initialize and all share the same random instance.
     */
    private lateinit var tetrisFiguresRenderer: TetrisFiguresRenderer
    private lateinit var snowflakesRenderer: SnowflakesRenderer
    private lateinit var heartsRenderer: HeartsRenderer
    private lateinit var olympicRenderer: OlympicRenderer
    private lateinit var birthdayRenderer: BirthdayRenderer
    private lateinit var footballRenderer: FootballRenderer
    private lateinit var hockeyRenderer: HockeyRenderer
    private lateinit var chessRenderer: ChessRenderer

    /**
     * Resolved through tetris on every access, so it works only after initialize has assigned
     * tetris.
     */
    protected val localStore: LocalStore
        get() = tetris.jas.localStore

    override fun initialize(app: Application) {
        tetris = app as TetrisUI
        msgs = tetris.appMessages
        rootNode = tetris.rootNode
        camera = tetris.camera

        // Load enabled state from localStore
        enabled = localStore.get(FLOATING_FIGURES_ENABLED_KEY) as? Boolean ?: DEFAULT_ENABLED

        // Load object type from localStore
        val savedObjectTypeName = localStore.get(FLOATING_OBJECT_TYPE_KEY) as? String
        // valueOf throws for a name that matches no constant, such as one saved under a
        // since-renamed constant, and the catch turns that into the default.
        objectType = try {
            if (savedObjectTypeName != null) FloatingObjectType.valueOf(savedObjectTypeName) else DEFAULT_OBJECT_TYPE
        } catch (e: IllegalArgumentException) {
            DEFAULT_OBJECT_TYPE
        }

        figureTypes = DefGlassSizes.getAllFigures()
        figures = DefGlassSizes.loadFigures(true)
        
        // random is declared at the bottom of the class but is initialized during construction, so
        // it is already set by the time initialize runs.
        tetrisFiguresRenderer = TetrisFiguresRenderer(random, figureTypes, figures, tetris.materialStore)
        snowflakesRenderer = SnowflakesRenderer(random, tetris.assetManager)
        heartsRenderer = HeartsRenderer(random, tetris.assetManager)
        olympicRenderer = OlympicRenderer(random, tetris.assetManager)
        birthdayRenderer = BirthdayRenderer(random, tetris.assetManager)
        footballRenderer = FootballRenderer(random, tetris.assetManager)
        hockeyRenderer = HockeyRenderer(random, tetris.assetManager)
        chessRenderer = ChessRenderer(random, tetris.assetManager)

        log.info("TetrisFloatingFiguresState initialized, enabled: $enabled, objectType: $objectType")
    }

    override fun onEnable() {
        // Only create figures if enabled state is true
        if (enabled && floatingFigures.isEmpty()) {
            createFloatingFigures()
        }

        // Show floating figures if enabled and we're not in a game state
        val areEnabled = areFloatingFiguresEnabled()
        val floatingFiguresNode = rootNode.getChild(FLOATING_FIGURES_NODE)

        // When a game state is enabled, the hint is left as it is, and update hides the node
        // instead.
        if (areEnabled) {
            floatingFiguresNode?.let { node ->
                node.cullHint = Spatial.CullHint.Never
            }
        }
    }

    /**
     * The node stays attached with its current cull hint and the figures keep their positions.
     */
    override fun onDisable() {
        // Don't completely hide figures, just let update() handle visibility
    }

    /**
     * Detaches the parent node and empties the list, so nothing remains in the scene after
     * removal.
     */
    override fun cleanup(app: Application) {
        clearFloatingFigures()
    }

    /**
     * Unlike setFloatingObjectType, this ignores isEnabled and any game state. If a game is
     * running, the next update hides the newly created node.
     */
    fun toggleFloatingFigures() {
        enabled = !enabled

        // Save state to localStore
        localStore.put(FLOATING_FIGURES_ENABLED_KEY, enabled)

        if (enabled) {
            createFloatingFigures()
        } else {
            clearFloatingFigures()
        }

        log.info("Floating figures toggled: $enabled")
    }

    fun setFloatingObjectType(type: FloatingObjectType) {
        // Setting the same type is a no-op, so nothing is saved or rebuilt.
        if (objectType != type) {
            objectType = type
            localStore.put(FLOATING_OBJECT_TYPE_KEY, type.name)
            
            // Recreate figures if enabled
            if (enabled && isEnabled) {
                createFloatingFigures()
            }
            
            log.info("Floating object type changed to: $type")
        }
    }

    fun getFloatingObjectType(): FloatingObjectType = objectType

    fun cycleFloatingObjectType() {
        val types = FloatingObjectType.values()
        val currentIndex = types.indexOf(objectType)
        // Cycles in declaration order and wraps around. From CHESS_CHAMPIONSHIP at index 9, (9 +
        // 1) % 10 gives 0, which is AUTO.
        val nextIndex = (currentIndex + 1) % types.size
        setFloatingObjectType(types[nextIndex])
    }

    private fun getActiveRenderer(): FloatingObjectRenderer {
        // AUTO is resolved against today's date each time a figure is created. Figures already
        // shown keep their theme until they are recreated.
        val type = if (objectType == FloatingObjectType.AUTO) {
            // Pick the highest-priority type applicable today
            getObjectTypeByDate()
        } else {
            objectType
        }

        return when (type) {
            FloatingObjectType.TETRIS_FIGURES -> tetrisFiguresRenderer
            FloatingObjectType.SNOWFLAKES -> snowflakesRenderer
            FloatingObjectType.OLYMPIC -> olympicRenderer
            FloatingObjectType.HEARTS -> heartsRenderer
            FloatingObjectType.BIRTHDAY -> birthdayRenderer
            FloatingObjectType.FOOTBALL -> footballRenderer
            FloatingObjectType.HOCKEY -> hockeyRenderer
            FloatingObjectType.CHESS_RAPID_BLITZ,
            FloatingObjectType.CHESS_CHAMPIONSHIP -> chessRenderer
            // getObjectTypeByDate never returns AUTO. This branch only keeps the when expression
            // exhaustive.
            FloatingObjectType.AUTO -> tetrisFiguresRenderer
        }
    }

    private fun createFloatingFigures() {
        // Clearing first stops repeated calls from stacking several parent nodes with the same
        // name.
        clearFloatingFigures()

        // Create parent node for all floating figures
        val floatingFiguresNode = Node(FLOATING_FIGURES_NODE)
        // CullHint.Never stops the engine from culling the figures. update later switches this
        // between Never and Always to show or hide them.
        floatingFiguresNode.cullHint = Spatial.CullHint.Never
        rootNode.attachChild(floatingFiguresNode)

        for (i in 0 until NUM_FIGURES) {
            createRandomFloatingFigure(floatingFiguresNode, i)
        }
    }

    private fun createRandomFloatingFigure(parentNode: Node, index: Int) {
        // Create a dummy state for the renderer
        val figureState = FigureState(FigureType.HERO, 0, Coo(0, 0))

        // Create unique node for this figure
        val figureNode = Node("floating_object_$index")
        figureNode.cullHint = Spatial.CullHint.Never

        // Random position
        val x = random.nextFloat() * 10 - 5
        // x and y start in [-5, 5). update overwrites x and z from the orbit on the first frame
        // and keeps only this y.
        val y = random.nextFloat() * 10 - 5
        // z starts in [5, 45) and is also stored as initialZ. The first update replaces it with
        // the orbit's z.
        val z = Z_POSITION_MIN + random.nextFloat() * (Z_POSITION_MAX - Z_POSITION_MIN)
        figureNode.setLocalTranslation(x, y, z)

        // Random rotation axis and speed for self-rotation
        val rotationAxis = Vector3f(
            random.nextFloat() * 2 - 1,
            random.nextFloat() * 2 - 1,
            random.nextFloat() * 2 - 1
        ).normalizeLocal()
        // Spin rate is 0.05 to 0.2 radians per second, because update multiplies it by tpf.
        val rotationSpeed = ROTATION_SPEED_MIN + random.nextFloat() * 
                (ROTATION_SPEED_MAX - ROTATION_SPEED_MIN)

        // Random ellipse parameters for translation around center
        // One randomly chosen axis is stretched by a random factor
        val isXAxisLonger = random.nextBoolean()
        // A stretch in [2, 5) multiplies one base radius of 5. For example, a stretch of 3 with X
        // longer gives radii 15 and 5.
        val axisStretch = ELLIPSE_AXIS_MIN + random.nextFloat() * (ELLIPSE_AXIS_MAX - ELLIPSE_AXIS_MIN)

        val ellipseRadiusX: Float
        val ellipseRadiusY: Float
        if (isXAxisLonger) {
            // X axis longer: stretch X by factor, Y remains base
            ellipseRadiusX = ELLIPSE_RADIUS_BASE_X * axisStretch
            ellipseRadiusY = ELLIPSE_RADIUS_BASE_Y
        } else {
            // Y axis longer: stretch Y by factor, X remains base
            ellipseRadiusX = ELLIPSE_RADIUS_BASE_X
            // The value named ellipseRadiusY drives the z coordinate in update, not y.
            ellipseRadiusY = ELLIPSE_RADIUS_BASE_Y * axisStretch
        }

        // Orbit speed is 0.1 to 0.3 radians per second, so one lap takes about 63 to 21 seconds.
        val ellipseSpeed = ELLIPSE_SPEED_MIN + random.nextFloat() * (ELLIPSE_SPEED_MAX - ELLIPSE_SPEED_MIN)
        // A random start phase spreads the figures around their orbits instead of lining them up.
        val ellipsePhase = random.nextFloat() * TWO_PI
        
        // Random rotation for the ellipse plane
        val ellipseRotation = random.nextFloat() * TWO_PI

        // Random scale
        val scale = 0.7f + random.nextFloat() * 0.6f
        // Scale is in [0.7, 1.3).
        figureNode.setLocalScale(scale)

        // Render using active renderer
        val renderer = getActiveRenderer()
        // The renderer fills figureNode with the theme's geometry. Transform and animation stay
        // the same for every theme.
        renderer.render(figureNode)

        parentNode.attachChild(figureNode)
        // The list order matches the index used in the node name.
        floatingFigures.add(FloatingFigure(
            figureNode, figureState, rotationAxis, rotationSpeed,
            ellipseRadiusX, ellipseRadiusY, ellipseSpeed, ellipsePhase, ellipseRotation,
            z
        ))
    }

    private fun clearFloatingFigures() {
        floatingFigures.clear()
        // Remove the entire floating figures node
        rootNode.detachChildNamed(FLOATING_FIGURES_NODE)
    }

    override fun update(tpf: Float) {
        val startTime = System.nanoTime()

        super.update(tpf)

        // Returns false while any game, network game or replay state is enabled, and otherwise
        // returns the user flag.
        val areEnabled = areFloatingFiguresEnabled()

        // Manage floating figures visibility and creation
        val floatingFiguresNode = rootNode.getChild(FLOATING_FIGURES_NODE)
        if (areEnabled) {
            // Create figures if enabled but not existing
            if (enabled && floatingFigures.isEmpty() && isEnabled) {
                // On the frame that creates the figures, the visibility branch is skipped, but the
                // new parent node already has CullHint.Never.
                createFloatingFigures()
            } else {
                // Ensure node is visible if it exists
                floatingFiguresNode?.let { node ->
                    if (node.cullHint == Spatial.CullHint.Always) {
                        node.cullHint = Spatial.CullHint.Never
                    }
                }
            }

            // Update figure positions if enabled
            if (enabled) {
                for (figure in floatingFigures) {
                    // Self-rotation
                    val selfRotationQuat = Quaternion()
                    // The step angle is speed times frame time. For example, 0.1 rad/s at tpf
                    // 0.016 turns the node by 0.0016 rad, and rotate adds this to its current
                    // orientation, so the spin builds up frame by frame.
                    selfRotationQuat.fromAngleAxis(figure.rotationSpeed * tpf, figure.rotationAxis)
                    figure.node.rotate(selfRotationQuat)

                    // Ellipse translation around screen center
                    figure.ellipsePhase = (figure.ellipsePhase + figure.ellipseSpeed * tpf) % TWO_PI

                    // Calculate position on ellipse
                    val cosPhase = FastMath.cos(figure.ellipsePhase)
                    // The phase was reduced modulo TWO_PI just above, so it stays in [0, 2π) and
                    // does not grow without bound.
                    val sinPhase = FastMath.sin(figure.ellipsePhase)
                    
                    // Basic ellipse
                    var ellipseX = figure.ellipseRadiusX * cosPhase
                    // The second radius goes into z, so the orbit lies in the horizontal x–z plane
                    // around the origin.
                    var ellipseZ = figure.ellipseRadiusY * sinPhase
                    
                    // Apply rotation of the ellipse plane
                    val cosRot = FastMath.cos(figure.ellipseRotation)
                    val sinRot = FastMath.sin(figure.ellipseRotation)
                    
                    // This is a standard 2D rotation by ellipseRotation. For example, an angle of
                    // π/2 maps (x, z) to (−z, x).
                    val rotatedX = ellipseX * cosRot - ellipseZ * sinRot
                    val rotatedZ = ellipseX * sinRot + ellipseZ * cosRot

                    // Set new position (keeping original Y)
                    figure.node.setLocalTranslation(
                        rotatedX,
                        figure.node.localTranslation.y,
                        rotatedZ
                    )
                }
            }
        } else {
            // Hide figures if not enabled or in game state
            if (floatingFiguresNode != null && floatingFiguresNode.cullHint != Spatial.CullHint.Always) {
                // Figures are hidden with a cull hint rather than detached, so they and their
                // phases survive. Because positions are not advanced while hidden, each orbit
                // resumes where it stopped. The check avoids rewriting the hint every frame.
                floatingFiguresNode.cullHint = Spatial.CullHint.Always
            }
        }

        // Performance monitoring
        val endTime = System.nanoTime()
        // Converts nanoseconds to milliseconds. For example, 3,500,000 ns becomes 3.5 ms, which
        // exceeds 2 and is logged at debug.
        val executionTime = (endTime - startTime) / 1_000_000.0
        if (executionTime > 2.0) {
            log.debug("Floating figures update took ${executionTime}ms")
        }
    }

    fun areFloatingFiguresEnabled(): Boolean {
        // application comes from BaseAppState, so this works only while the state is attached.
        // getState gives null for a state that is not attached, and the null checks treat that as
        // not in a game.
        val gameState = application.stateManager.getState(TetrisGameState::class.java)
        val networkGameState = application.stateManager.getState(TetrisNetworkGameState::class.java)
        val replayState = application.stateManager.getState(TetrisReplayState::class.java)

        // Check if we're in a game state
        val inGameState =
            (gameState != null && gameState.isEnabled) ||
                    (networkGameState != null && networkGameState.isEnabled) ||
                    (replayState != null && replayState.isEnabled)

        // Floating figures should be disabled if we're in a game state
        if (inGameState) {
            return false
        }

        return enabled
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisFloatingFiguresState::class.java)

        private const val FLOATING_FIGURES_NODE = "floating_figures_node"
        /**
         * The flag is stored as a Boolean, and initialize accepts only that type back.
         */
        private const val FLOATING_FIGURES_ENABLED_KEY =
            "tetris_floating_figures"
        /**
         * The type is stored by enum name.
         */
        private const val FLOATING_OBJECT_TYPE_KEY = "floating_object_type"
        private const val DEFAULT_ENABLED = true
        private val DEFAULT_OBJECT_TYPE = FloatingObjectType.AUTO
        /**
         * Number of figures built by each call to createFloatingFigures.
         */
        private const val NUM_FIGURES = 10

        // Animation parameters
        private const val Z_POSITION_MIN = 5f
        /**
         * Used only for the starting z, which the first update replaces.
         */
        private const val Z_POSITION_MAX = 45f
        
        // Rotation (self-axis)
        private const val ROTATION_SPEED_MIN = 0.05f
        private const val ROTATION_SPEED_MAX = 0.2f

        // Translation (orbital)
        private const val ELLIPSE_SPEED_MIN = 0.1f
        private const val ELLIPSE_SPEED_MAX = 0.3f
        
        // Base radius for ellipse axes (before stretching)
        private const val ELLIPSE_RADIUS_BASE_X = 5.0f
        private const val ELLIPSE_RADIUS_BASE_Y = 5.0f
        
        // Axis stretch factor range (2-5 times)
        private const val ELLIPSE_AXIS_MIN = 2.0f
        /**
         * With a base of 5, the longer orbit radius lands between 10 and 25 units while the
         * shorter one stays 5.
         */
        private const val ELLIPSE_AXIS_MAX = 5.0f
        
        private const val TWO_PI = FastMath.TWO_PI

        /**
         * TETRIS_FIGURES spans the whole year at priority 0, so it is the baseline whenever
         * nothing else applies. On a tie, maxByOrNull keeps the first declared type, so a day
         * inside both the SNOWFLAKES and CHESS_RAPID_BLITZ ranges gives SNOWFLAKES.
         */
        fun getObjectTypeByDate(date: LocalDate = LocalDate.now()): FloatingObjectType {
            return FloatingObjectType.values()
                .filter { it.isApplicable(date) }
                .maxByOrNull { it.priority }
                ?: FloatingObjectType.TETRIS_FIGURES
        }
    }

    /**
     * One unseeded generator is shared by figure creation and every renderer.
     */
    private val random: Random = Random()
}
