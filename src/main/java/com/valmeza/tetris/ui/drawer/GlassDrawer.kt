/*
 * Builds and updates a jMonkeyEngine scene graph for one tetris glass: grid and borders, the
 * locked stack with fading and cracks, the falling figure with its drop outline, a column of
 * upcoming figures and a table of line-clear scores. The constructor attaches the sub-nodes and
 * scales and places the parent node by platform, so every coordinate inside is measured in glass
 * cells. drawGlass rebuilds only the stack cells whose recorded state differs from the Glass. It
 * keys them by names like "cell_x_y", which drawnCells, stackNode children and crack geometries
 * all share. updateFading later swaps materials on those same cells in place, and resetAndRedraw
 * clears every cache and sub-node before drawing again.
 */
package com.valmeza.tetris.ui.drawer

import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.CooFloat
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.GlassCell
import com.valmeza.tetris.logic.figure.DefGlassSizes.Companion.DBG_FIGURE_GRAYS
import com.valmeza.tetris.logic.figure.DefGlassSizes.Companion.DBG_GLASS_GRAYS
import com.valmeza.tetris.logic.figure.FigureShape
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.logic.figure.FigureType.BLUE_RICKY
import com.valmeza.tetris.logic.figure.FigureType.CLEVELAND_Z
import com.valmeza.tetris.logic.figure.FigureType.HERO
import com.valmeza.tetris.logic.figure.FigureType.NOT_SET
import com.valmeza.tetris.logic.figure.FigureType.ORANGE_RICKY
import com.valmeza.tetris.logic.figure.FigureType.TEEWEE
import com.valmeza.tetris.ui.MaterialStore
import com.valmeza.tetris.ui.controls.ControlSet
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.shape.Line
import com.jme3.scene.shape.Quad
import com.jme3.system.JmeSystem
import org.slf4j.LoggerFactory
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * node receives glassNode and nextFigureNode as children and is scaled to pixels per cell. size is
 * the screen size in pixels. insets shrink the usable area only in initAndroid; calculateCellSize
 * does not use them.
 */
class GlassDrawer(private val node: Node, private val glass: Glass,
                  private val materials: MaterialStore, private val size: Coo,
                  private val isNetworkGame: Boolean = false,
                  private val controlSet: ControlSet = ControlSet.NONE,
                  private val insets: Insets = Insets.EMPTY) {
    /**
     * Screen margins in pixels, subtracted from size only when placing the glass on Android.
     */
    data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        companion object {
            val EMPTY = Insets(0, 0, 0, 0)
        }
    }

    /**
     * Snapshot of a GlassCell taken when its geometry was built. drawStack compares type, lockTime
     * and isCracked to decide on a rebuild; fadeFactor is compared only by updateFading.
     */
    data class CellDrawnState(
        val type: FigureType,
        val lockTime: Long,
        val isCracked: Boolean,
        val fadeFactor: Float
    )

    /**
     * Filled once in init from glass.figures, with a later figure of the same type replacing an
     * earlier one. Every lookup uses !!, so drawing a type absent from glass.figures throws.
     */
    private val theFigures = mutableMapOf<FigureType, FigureThe>()
    private val log = LoggerFactory.getLogger(GlassDrawer::class.java)

    // Nodes для разных частей отрисовки
    private val glassNode = Node("glass_node")
    /**
     * Sibling of glassNode under node, so it shares the same scale and translation and its
     * coordinates are also in cells; it holds the previews, their debug lines and the score table.
     */
    private val nextFigureNode = Node("preview_node")

    // Static nodes (рисуются один раз)
    private val staticElementsNode = Node("static_elements")

    // Dynamic nodes (очищаются и пересоздаются)
    private val stackNode = Node("stack_cells")
    /**
     * Crack geometries are named "cell_x_y_crack1" to "crack3", and drawCracks parses x and y back
     * out of these names.
     */
    private val cracksNode = Node("cracks")
    /**
     * This node and projectionNode are emptied on every drawGlassFigure call and hold only the
     * current falling figure and its outline.
     */
    private val currentFigureNode = Node("current_figure")
    private val projectionNode = Node("projection")

    /**
     * Makes drawStaticElements build the grid and borders once; only resetAndRedraw sets it back
     * to false.
     */
    private var staticElementsDrawn = false

    // Кеш созданных ячеек с информацией о состоянии
    private val drawnCells = mutableMapOf<String, CellDrawnState>()

    /**
     * Wall-clock milliseconds of the last fading pass. At 0 the next updateFading call runs at
     * once.
     */
    private var lastFadingUpdateTime = 0L

    /**
     * Minimum gap in milliseconds between fading passes, so fade changes appear at most every 3
     * seconds.
     */
    private val fadingUpdateInterval = 3000L

    // Declared before init, which sets it on desktop and Android: an initializer below init would
    // run after it and put 10 back.
    var cellSize = 10f

    /**
     * Sub-nodes are attached before any drawing so later draw calls only add or remove their
     * children. initDesktop and initAndroid each return at once on the other platform. On any
     * other OS neither runs, node keeps its scale, and cellSize stays at 10.
     */
    init {
        node.attachChild(glassNode)
        node.attachChild(nextFigureNode)

        // Прикрепляем подноды в правильном порядке
        glassNode.attachChild(staticElementsNode)
        glassNode.attachChild(stackNode)
        glassNode.attachChild(cracksNode)
        glassNode.attachChild(currentFigureNode)
        glassNode.attachChild(projectionNode)

        glass.figures.forEach { theFigures[it.type] = it }

        initDesktop()
        initAndroid()
    }

    /**
     * Margin inside each unit cell. With 0.05 the visible square is 0.9 wide and starts 0.05 in
     * from the cell corner.
     */
    private val cellGap = 0.05f
    private val cellInnerSize = 1f - 2 * cellGap

    /**
     * Local Y, in cells, where the preview column ended. drawNexts sets it and getNextFiguresEndY
     * converts it; it stays 0 until drawNexts runs.
     */
    private var nextFiguresEndY = 0f

    /**
     * Screen X just past the glass: node's X plus width + 1 cells at node's scale. Example: X 100,
     * scale 20, width 10 gives 100 + 20 * 11 = 320.
     */
    val afterGlassX: Float
        get() {
            val xPos = node.getLocalTranslation().x
            return xPos + node.getLocalScale().x * (glass.width + 1f)
        }

    /**
     * The bottom margin is 34% of screen height when controls are shown and 10% otherwise; the
     * left margin is 10% of the width. Example with 1280x720, a 10x20 glass and no controls:
     * cellSize 28.8 and bottom 72. The final X is 128 - 14.4 = 113.6.
     */
    private fun initDesktop() {
        if (!isDesktop()) return
        cellSize = calculateCellSize()

        val glassHeightMin = when {
            controlSet != ControlSet.NONE -> (size.y.toFloat() * 0.34f)
            else -> (size.y.toFloat() * 0.1f)
        }
        // Центрируем: отступ слева = 10% от ширины экрана
        val xPos = (size.x.toFloat() * 0.1f)

        // Spatial.scale multiplies node's existing scale rather than setting it, so one cell unit
        // becomes cellSize pixels only if node starts at scale 1.
        node.scale(cellSize)
        node.setLocalTranslation(Vector3f(xPos, glassHeightMin, 0f))
        // This call replaces the translation set just above, leaving X half a cell left of xPos.
        node.setLocalTranslation(Vector3f(xPos - 0.5f * cellSize, glassHeightMin, 0f))
    }

    /**
     * The usable area excludes the insets. The glass bottom sits 34% of the usable height above
     * the bottom inset, and its left edge sits 5% of the usable width after the left inset,
     * shifted back half a cell. Example: 1080x2400 with top 100 and bottom 50 gives a usable
     * height of 2250 and a bottom of 50 + 765 = 815.
     */
    private fun initAndroid() {
        if (!isAndroid()) return
        // calculateCellSize uses the full screen size on Android, so the cell size does not change
        // with insets; only the position does.
        cellSize = calculateCellSize()
        val usableHeight = size.y - insets.bottom - insets.top
        val usableWidth = size.x - insets.left - insets.right
        val glassHeightMin = insets.bottom + usableHeight * 0.34f
        // Отступ слева = 5% от доступной ширины экрана
        val glassWidthMin = insets.left + usableWidth * 0.05f

        node.scale(cellSize)
        node.setLocalTranslation(Vector3f(glassWidthMin - 0.5f * cellSize, glassHeightMin, 0f))
    }

    /**
     * A Quad grows right and up from its translation, so this line covers from..to on X and y..y +
     * 0.5 on Y.
     */
    private fun drawHorizontalLine(from: Float, to: Float, y: Float, mat: Material, 
                                   targetNode: Node = glassNode) {
        val bottom = Quad(to - from, 0.5f)
        val geomBottom = Geometry("horizontal $y", bottom)
        geomBottom.material = mat
        geomBottom.localTranslation = Vector3f(from, y, 0f)
        targetNode.attachChild(geomBottom)
    }

    /**
     * Covers x..x + 0.5 on X and from..to on Y, growing up from the translation.
     */
    private fun drawVerticalLine(from: Float, to: Float, x: Float, mat: Material, 
                                 targetNode: Node = glassNode) {
        val vLine = Quad(0.5f, to - from)
        val geomLine = Geometry("vertical $x", vLine)
        geomLine.material = mat
        geomLine.localTranslation = Vector3f(x, from, 0f)
        targetNode.attachChild(geomLine)
    }

    private fun drawNextFiguresCenterLine(from: Float, to: Float, x: Float, mat: Material) {
        log.info("xLevel: {}", x)
        val vLine = Quad(0.1f, to - from)
        val geomCenterLine = Geometry("centerLine", vLine)
        geomCenterLine.material = mat
        geomCenterLine.localTranslation = Vector3f(x, from, 0f)
        // Добавляем к nextFigureNode
        nextFigureNode.detachChildNamed("centerLine") // Используем стабильное имя для переиспользования
        nextFigureNode.attachChild(geomCenterLine)
    }

    /**
     * Each preview slot gets its own named line, so drawNexts can detach the lines of slots that
     * are no longer shown.
     */
    private fun drawHorizontalCenterLineForFigure(figureIndex: Int, y: Float, from: Float, to: Float, mat: Material) {
        val hLine = Quad(to - from, 0.1f)
        val geomHorizontalLine = Geometry("horizontalCenterLine$figureIndex", hLine)
        geomHorizontalLine.material = mat
        geomHorizontalLine.localTranslation = Vector3f(from, y, 0f)
        // Добавляем к nextFigureNode с уникальным именем
        nextFigureNode.detachChildNamed("horizontalCenterLine$figureIndex") // Используем стабильное имя
        nextFigureNode.attachChild(geomHorizontalLine)
    }


    /**
     * Создание материала для границ стакана
     */
    private fun glassMaterial(): Material {
        return materials.byColor(ColorRGBA.White)
    }

    /**
     * Создание материала для сетки стакана
     */
    private fun glassGridMaterial(): Material {
        return materials.gridMaterial
    }
    
    /**
     * Builds glass.width vertical lines and glass.height + 1 horizontal ones, each cellGap thick,
     * all under staticElementsNode. createLineGeometry adds the width to the span, so a vertical
     * line at x covers x..x + 0.05 and 0..h + 0.05.
     */
    private fun drawGrid() {
        if (!glass.drawGrid) return
        
        val h = glass.height.toFloat()
        val w = glass.width.toFloat()
        val glassMat = glassGridMaterial()
        
        // Рисуем вертикальные линии сетки
        for (x in 0 until glass.width) {
            val geometry = createLineGeometry(
                "lineX_$x", 
                glassMat, 
                Vector3f(x.toFloat(), 0f, 0f), 
                Vector3f(x.toFloat(), h, 0f),
                cellGap
            )
            // Sets the same translation createLineGeometry already applied from the start point.
            geometry.localTranslation = Vector3f(x.toFloat(), 0f, 0f)
            staticElementsNode.attachChild(geometry)
        }
        
        // Рисуем горизонтальные линии сетки
        for (y in 0 until glass.height + 1) {
            val geometry = createLineGeometry(
                "lineY_$y", 
                glassMat, 
                Vector3f(0f, y.toFloat(), 0f), 
                Vector3f(w, y.toFloat(), 0f),
                cellGap
            )
            geometry.localTranslation = Vector3f(0f, y.toFloat(), 0f)
            staticElementsNode.attachChild(geometry)
        }
    }
    
    /**
     * The borders are half a cell thick and lie outside cells 0..w-1. The bottom covers X -0.5..w
     * and Y -0.5..0. The left covers X -0.5..0, the right covers X w..w + 0.5, and both span Y
     * -0.5..h. No top line is drawn.
     */
    private fun drawBordersToNode(targetNode: Node) {
        val w = glass.width.toFloat()
        val h = glass.height.toFloat()
        val glassMat = glassMaterial()

        drawHorizontalLine(-0.5f, w, -0.5f, glassMat, targetNode)
        drawVerticalLine(-0.5f, h, -0.5f, glassMat, targetNode)
        drawVerticalLine(-0.5f, h, w, glassMat, targetNode)
    }

    /**
     * Detaching first leaves the node holding only the grid and borders built by this call.
     */
    private fun drawStaticElements() {
        if (staticElementsDrawn) return
        staticElementsNode.detachAllChildren()
        drawGrid()
        drawBordersToNode(staticElementsNode)
        staticElementsDrawn = true
    }

    /**
     * Attaches a geometry named name and a border node named name + "_border" directly to
     * targetNode. drawStack and updateFading find them by these two names. Faded materials are
     * used only when fadeFactor > 0 on a non-empty cell. The border is built at scale 1 with width
     * cellGap.
     */
    private fun drawCellToNode(targetNode: Node, x: Int, y: Int, cell: GlassCell, name: String) {
        val q = Quad(1 -2*cellGap, 1f - 2*cellGap)
        val geom = Geometry(name, q)
        val fadeFactor = cell.getFadeFactor()
        val material = if (fadeFactor > 0f && !cell.isEmpty()) {
            materials.getFadedMaterial(cell.type, fadeFactor)
        } else {
            materials.getMaterial(cell.type)
        }
        geom.material = material
        geom.localTranslation = Vector3f(x + cellGap, y + cellGap, 0f)
        targetNode.attachChild(geom)

        val borderMaterial = if (fadeFactor > 0f && !cell.isEmpty()) {
            materials.getFadedBackMaterial(cell.type, fadeFactor)
        } else {
            materials.getBackMaterial(cell.type)
        }
        val borderNode = Node("${name}_border")
        printBorderWithScale(borderNode, Coo(x, y), borderMaterial, scale = 1f)
        targetNode.attachChild(borderNode)
    }

    /**
     * Row index y is drawn at local Y y, so row 0 is the bottom of the glass. A cell is rebuilt
     * only when it has no record or its type, lockTime or isCracked differ; fade changes alone are
     * left to updateFading. With DBG_GLASS_GRAYS, empty cells are drawn too and rebuilt on every
     * call.
     */
    private fun drawStack() {
        for (y in 0 until glass.height) {
            for (x in 0 until glass.width) {
                val cell = glass.currentStack[y][x]
                val cellName = "cell_${x}_${y}"

                if (!cell.isEmpty() || DBG_GLASS_GRAYS) {
                    val existingState = drawnCells[cellName]
                    val needUpdate = existingState == null ||
                        existingState.type != cell.type ||
                        existingState.lockTime != cell.lockTime ||
                        existingState.isCracked != cell.isCracked ||
                        (DBG_GLASS_GRAYS && cell.isEmpty())

                    if (needUpdate) {
                        // Both children are detached before the rebuild so the cell does not end
                        // up with two geometries of the same name; detachChildNamed removes the
                        // first match.
                        stackNode.detachChildNamed(cellName)
                        stackNode.detachChildNamed("${cellName}_border")
                        drawCellToNode(stackNode, x, y, cell, cellName)
                        val fadeFactor = cell.getFadeFactor()
                        // Records the fade factor used for the new materials, which updateFading
                        // later compares against.
                        drawnCells[cellName] = CellDrawnState(cell.type, cell.lockTime, cell.isCracked, fadeFactor)
                    }
                } else {
                    // Only a cell drawn before has geometry to remove; cells never drawn cost
                    // nothing here.
                    if (drawnCells.containsKey(cellName)) {
                        stackNode.detachChildNamed(cellName)
                        stackNode.detachChildNamed("${cellName}_border")
                        drawnCells.remove(cellName)
                    }
                }
            }
        }
    }

    /**
     * Works in two passes. The first removes crack geometries whose cell is now uncracked or
     * empty. It parses "cell_x_y_crackN", split by "_" into cell, x, y and crackN, skips names
     * that do not parse, and keeps names outside the glass bounds. The second adds cracks to
     * cracked, non-empty cells. Names are collected first so children are not detached while they
     * are being iterated.
     */
    private fun drawCracks() {
        val cracksToRemove = mutableListOf<String>()
        cracksNode.children.forEach { child ->
            val childName = child.name
            if (childName != null && childName.contains("_crack")) {
                val parts = childName.split("_")
                if (parts.size >= 3) {
                    try {
                        val x = parts[1].toInt()
                        val y = parts[2].toInt()
                        if (y < glass.height && x < glass.width) {
                            val cell = glass.currentStack[y][x]
                            if (!cell.isCracked || cell.isEmpty()) {
                                cracksToRemove.add(childName)
                            }
                        }
                    } catch (_: NumberFormatException) {
                    }
                }
            }
        }
        cracksToRemove.forEach { cracksNode.detachChildNamed(it) }

        for (y in 0 until glass.height) {
            for (x in 0 until glass.width) {
                val cell = glass.currentStack[y][x]
                val cellName = "cell_${x}_${y}"

                if (cell.isCracked && !cell.isEmpty()) {
                    // The presence of crack1 is taken to mean all three strokes of that cell
                    // exist, since drawCrack always adds them together.
                    if (cracksNode.getChild("${cellName}_crack1") == null) {
                        drawCrack(x, y, cellName, cracksNode)
                    }
                }
            }
        }
    }

    /**
     * Обновляет только изменившиеся fading ячейки
     */
    fun updateFading() {
        // At most once per fadingUpdateInterval, this recolors the drawn non-empty cells whose
        // fade factor changed, swapping materials on existing geometry instead of rebuilding. Cell
        // coordinates come from the drawnCells keys, for example "cell_3_7" gives x 3 and y 7. The
        // timestamp moves forward even when nothing changed.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastFadingUpdateTime < fadingUpdateInterval) {
            return
        }
        drawnCells.forEach { (cellName, state) ->
            val coords = cellName.substringAfter("cell_").split("_")
            val x = coords[0].toInt()
            val y = coords[1].toInt()
            val cell = glass.currentStack[y][x]

            if (!cell.isEmpty()) {
                val currentFadeFactor = cell.getFadeFactor()
                if (currentFadeFactor != state.fadeFactor) {
                    val cellGeom = stackNode.getChild(cellName) as? Geometry
                    cellGeom?.let {
                        val material = if (currentFadeFactor > 0f) {
                            materials.getFadedMaterial(cell.type, currentFadeFactor)
                        } else {
                            materials.getMaterial(cell.type)
                        }
                        it.setMaterial(material)
                    }

                    // The border is two Node levels deep, stackNode > "cell_x_y_border" >
                    // "cell_border_x_y", with the line geometries inside, hence the nested walk.
                    val borderNode = stackNode.getChild("${cellName}_border") as? Node
                    borderNode?.children?.forEach { cellBorderNode ->
                        if (cellBorderNode is Node) {
                            cellBorderNode.children?.forEach { borderLine ->
                                if (borderLine is Geometry) {
                                    val borderMaterial = if (currentFadeFactor > 0f) {
                                        materials.getFadedBackMaterial(cell.type, currentFadeFactor)
                                    } else {
                                        materials.getBackMaterial(cell.type)
                                    }
                                    borderLine.setMaterial(borderMaterial)
                                }
                            }
                        }
                    }
                    // Replacing the value of an existing key is not a structural change to the
                    // map, so it is allowed inside the forEach over drawnCells.
                    drawnCells[cellName] = state.copy(fadeFactor = currentFadeFactor)
                }
            }
        }
        lastFadingUpdateTime = currentTime
    }

    /**
     * Полная перерисовка всех элементов с сохранением оптимизации
     */
    fun resetAndRedraw() {
        staticElementsNode.detachAllChildren()
        stackNode.detachAllChildren()
        cracksNode.detachAllChildren()
        currentFigureNode.detachAllChildren()
        projectionNode.detachAllChildren()
        staticElementsDrawn = false
        drawnCells.clear()
        lastFadingUpdateTime = 0L
        drawGlass()
        drawGlassFigure()
    }

    /**
     * Основной метод отрисовки
     */
    fun drawGlass() {
        drawStaticElements()
        drawStack()
        drawCracks()
    }

    /**
     * Отрисовка одной ячейки стакана
     */
    private fun drawCellInGlass(x: Int, y: Int, cell: GlassCell, name: String) {
        val q = Quad(1 -2*cellGap, 1f - 2*cellGap)
        val geom = Geometry(name, q)
        val fadeFactor = cell.getFadeFactor()
        val material = if (fadeFactor > 0f && !cell.isEmpty()) {
            materials.getFadedMaterial(cell.type, fadeFactor)
        } else {
            materials.getMaterial(cell.type)
        }
        geom.material = material
        geom.localTranslation = Vector3f(x + cellGap, y + cellGap, 0f)
        glassNode.attachChild(geom)
        val borderMaterial = if (fadeFactor > 0f && !cell.isEmpty()) {
            materials.getFadedBackMaterial(cell.type, fadeFactor)
        } else {
            materials.getBackMaterial(cell.type)
        }
        printBorder(glassNode, Coo(x, y), borderMaterial)
        if (cell.isCracked && !cell.isEmpty()) {
            drawCrack(x, y, name)
        }
    }

    /**
     * Отрисовка трещин в ячейке
     * @param x координата X ячейки
     * @param y координата Y ячейки
     * @param name базовое имя для трещин
     * @param targetNode узел для добавления трещин (по умолчанию glassNode)
     */
    private fun drawCrack(x: Int, y: Int, name: String, targetNode: Node = glassNode) {
        val crackMaterial = materials.getBackMaterial(NOT_SET)
        val cellX = x.toFloat()
        val cellY = y.toFloat()
        val lineWidth = cellGap * 1.5f
        val crack1Start = Vector3f(cellX + 0.2f, cellY + 0.8f, 0.01f)
        val crack1End = Vector3f(cellX + 0.8f, cellY + 0.2f, 0.01f)
        val crack1Line = createProperLineGeometry("${name}_crack1", crackMaterial, crack1Start, crack1End, lineWidth)
        targetNode.attachChild(crack1Line)
        val crack2Start = Vector3f(cellX + 0.6f, cellY + 0.8f, 0.01f)
        val crack2End = Vector3f(cellX + 0.9f, cellY + 0.5f, 0.01f)
        val crack2Line = createProperLineGeometry("${name}_crack2", crackMaterial, crack2Start, crack2End, lineWidth)
        targetNode.attachChild(crack2Line)
        val crack3Start = Vector3f(cellX + 0.1f, cellY + 0.5f, 0.01f)
        val crack3End = Vector3f(cellX + 0.4f, cellY + 0.2f, 0.01f)
        val crack3Line = createProperLineGeometry("${name}_crack3", crackMaterial, crack3Start, crack3End, lineWidth)
        targetNode.attachChild(crack3Line)
    }

    /**
     * Отрисовка фигуры в указанном узле с указанной позицией
     */
    private fun printFigureAtNode(parentNode: Node, nodeName: String, state: FigureState, pos: Coo) {
        val type = state.type
        val figureThe = theFigures[type]!!
        val shape = figureThe.shapes[state.shapeIdx]
        val matCore = materials.getMaterial(type)
        val matBorder = materials.getBackMaterial(type)

        val node = Node(nodeName)
        iterateOverShape(shape) { coo, isCell ->
            if (isCell) {
                printCellWithScale(node, coo, matCore)
                printBorderWithScale(node, coo, matBorder)
            } else if (DBG_FIGURE_GRAYS) {
                printDebugCell(node, coo)
            }
        }

        log.debug("drawn $nodeName(${state.type}) with pos: $pos")
        node.setLocalTranslation(pos.x.toFloat(), pos.y.toFloat(), 0f)
        parentNode.detachChildNamed(nodeName)
        parentNode.attachChild(node)
    }

    /**
     * Builds a jME Line mesh between the two points, with no thickness parameter.
     */
    private fun createLineGeometry2(name: String, material: Material, start: Vector3f, end: Vector3f): Geometry {
        val line = Line(start, end)
        val gLine = Geometry(name, line)
        gLine.material = material
        return gLine
    }

    /**
     * Raises a magnitude below polePos to +polePos, dropping any sign. Example: -0.01 with polePos
     * 0.05 gives 0.05, while -0.2 stays -0.2.
     */
    private fun withMinimal(f: Float, polePos: Float): Float {
        var f = f
        if (abs(f) < polePos) { // чтоб линия не пропадала если дельта идет в 0 / а мы шейпим полюсный случай когда 1
            f = polePos
        }
        return f
    }

    /**
     * Caps a magnitude above polePos at +polePos, dropping any sign. Example: -1 with polePos 0.05
     * gives 0.05.
     */
    private fun withMax(f: Float, polePos: Float): Float {
        var f = f
        if (abs(f) > polePos) { // guard
            f = polePos
        }
        return f
    }

    /**
     * Builds an axis-aligned rectangle from start, growing right and up. Its size is the span plus
     * width on both axes. Example: (0,0) to (0.95,0) with width 0.05 gives a 1.0 x 0.05 quad. The
     * z of start is ignored. A span that ends before its start, with magnitude under width,
     * becomes +width.
     */
    private fun createLineGeometry(name: String, material: Material, start: Vector3f, end: Vector3f, 
                                   width: Float = cellGap * 2): Geometry {
        var quadWidth = end.x - start.x + width
        quadWidth = withMinimal(quadWidth, width)

        var quadHeight = end.y - start.y + width
        quadHeight = withMinimal(quadHeight, width)

        val line = Quad(quadWidth, quadHeight)
        val gLine = Geometry(name, line)
        gLine.material = material
        gLine.setLocalTranslation(start.x, start.y, 0f)
        return gLine
    }

    /**
     * Builds a quad of the segment's full 3D length and width thickness, rotated about Z only,
     * around its own corner at start, so the thickness lies on one side of the segment. Example:
     * dx 0.3, dy -0.3 gives a length of about 0.424 at an angle of -pi/4.
     */
    private fun createProperLineGeometry(name: String, material: Material, start: Vector3f, end: Vector3f, 
                                        width: Float = cellGap * 1.5f): Geometry {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val dz = end.z - start.z
        val length = sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        val angle = kotlin.math.atan2(dy.toDouble(), dx.toDouble()).toFloat()
        val line = Quad(length, width)
        val gLine = Geometry(name, line)
        gLine.material = material
        gLine.setLocalTranslation(start.x, start.y, start.z)
        gLine.rotate(0f, 0f, angle)
        return gLine
    }

    /**
     * Example: prefix "fallingFigure", name "lineTop" and (1,2) give "fallingFigure_lineTop_1_2".
     */
    private fun nodeName(prefix: String, name: String, coo: Coo) = "${prefix}_${name}_${coo.x}_${coo.y}"

    private fun printBorder(node: Node, coo: Coo, matBorder: Material) {
        // Width is fixed at cellGap at scale 1, whatever the caller's scale.
        printBorderWithScale(node, coo, matBorder, scale = 1f, width = cellGap)
    }

    /**
     * Отрисовка проекции фигуры в указанном узле
     */
    private fun drawFigureProjection(parentNode: Node, nodeName: String, state: FigureState, pos: Coo) {
        if (!glass.drawPreview) return
        val type = state.type
        val figureThe = theFigures[type]!!
        val shape = figureThe.shapes[state.shapeIdx]

        //offset пока только по игрику
        var offset = Coo(0, 0)
        while (glass.isFittable(shape, state.position, offset)) {
            offset = Coo(offset.x, offset.y - 1)
        }
        offset = Coo(offset.x, offset.y + 1)
        
        // Не показываем проекцию, если фигура будет расположена прямо на дне
        if (offset.y == 0) {
            return
        }

        // The outline uses the core material, which differs from the back material on the figure's
        // own borders.
        val matBorder = materials.getMaterial(type)

        val node = Node(nodeName)
        iterateOverShape(shape) { coo, isCell ->
            if (isCell) {
                printBorder(node, coo, matBorder)
            }
        }

        log.debug("drawn {}({}) with pos: {}", nodeName, state.type, pos)
        node.setLocalTranslation(pos.x.toFloat() + offset.x, pos.y.toFloat() + offset.y, 0f)
        parentNode.detachChildNamed(nodeName)
        parentNode.attachChild(node)
    }

    /**
     * Получает Y-координату конца отрисовки изображений следующих фигур
     * @return Y-координата в мировых координатах
     */
    fun getNextFiguresEndY(): Float {
        val nodeTranslation = node.localTranslation
        val nodeScale = node.localScale
        // Y-координата в мировых координатах
        return nodeTranslation.y + (nodeScale.y * nextFiguresEndY)
    }

    /**
     * Добавляет следующие фигуры и отрисовку для debug_preview_next_figures
     */
    fun drawNexts() {
        // Очищаем старые фигуры, которые больше не нужны
        for (i in glass.nextFiguresCount until 5) {
            nextFigureNode.detachChildNamed("nextFigure${i + 1}")
            nextFigureNode.detachChildNamed("nextFigureBorder${i + 1}")
            nextFigureNode.detachChildNamed("horizontalCenterLine${i}")
        }
        
        // Вычисляем размер фигуры в зависимости от количества следующих
        val firstFigureScale = 0.75f // Размер для первой фигуры
        val otherFiguresScale = when (glass.nextFiguresCount) {
            1 -> 0.75f
            2 -> 0.6f
            3 -> 0.5f
            4 -> 0.45f
            5 -> 0.4f
            else -> 0.6f
        }
        
        // Начальная позиция для первой фигуры
        val startY = glass.height.toFloat()

        var offsetY = 0f // смещение по y
        
        // Отрисовываем следующие фигуры
        for (i in 0 until glass.nextFiguresCount) {
            val figure = glass.getNextFigureAt(i)
            if (figure != null) {
                // A null figure is skipped without advancing offsetY, so the next preview takes
                // its place.
                val scale = if (i == 0) firstFigureScale else otherFiguresScale
                
                // Получаем размер фигуры для вычисления центра
                val type = figure.type
                val figureThe = theFigures[type]!!
                val shape = figureThe.shapes[figure.shapeIdx]
                
                // Вычисляем границы фигуры в координатах shape
                var minX = Float.MAX_VALUE
                var maxX = Float.MIN_VALUE
                var minY = Float.MAX_VALUE
                var maxY = Float.MIN_VALUE
                
                iterateOverShape(shape) { coo, isCell ->
                    if (isCell) {
                        minX = minX.coerceAtMost(coo.x.toFloat())
                        maxX = maxX.coerceAtLeast(coo.x.toFloat())
                        minY = minY.coerceAtMost(coo.y.toFloat())
                        maxY = maxY.coerceAtLeast(coo.y.toFloat())
                    }
                }
                // Учитываем размер клетки (1 единица)
                maxX += 1f
                maxY += 1f
                
                // Вычисляем высоту фигуры (без пустых строк)
                val figureHeight = maxY - minY

                // Вычисляем центр фигуры по X
                val figureCenterX = (minX + maxX) / 2f
                val letterCenterX = 2f // центр 4 символов (0-4)
                val targetCenterX = glass.width + letterCenterX + 0.5f // добавляем 0.5
                
                // Вычисляем позицию: центр фигуры должен совпадать с letterCenterX с учетом масштаба
                val pos = CooFloat(
                    targetCenterX - (figureCenterX * scale), // X координата
                    startY - offsetY - ((4f - (4f - maxY)) * scale) // Y координата с учетом масштаба
                )
                
                // Вычисляем координаты центральной линии фигуры
                // Центр линии по высоте - это центр фигуры
                val figureCenterY = pos.y + ((minY + maxY) / 2f * scale)
                // Длина линии на 15% больше ширины буквы
                val letterWidth = 4f * scale
                val extendedWidth = letterWidth * 1.15f // на 15% больше для визуального эффекта
                val centerLineLeft = pos.x
                val centerLineRight = pos.x + extendedWidth
                
                // Отрисовываем центральную линию для этой фигуры (если включена отладка)
                if (glass.debugNextFigures) {
                    drawHorizontalCenterLineForFigure(i, figureCenterY, centerLineLeft, centerLineRight, glassMaterial())
                }
                
                // Обновляем y для следующей фигуры (с учетом масштаба, не используя позицию изображения)
                offsetY += (1f + figureHeight) * scale
                
                // Отрисовываем фигуру с масштабированием
                printFigureAtNodeWithScale(nextFigureNode, "nextFigure${i + 1}", figure, pos, scale)
                
                // Рисуем индивидуальное обрамление для каждого изображения фигуры (если включена отладка)
                if (glass.debugNextFigures) {
                    drawIndividualFigureBorder(nextFigureNode, "nextFigureBorder${i + 1}", pos, scale)
                }
            }
        }
        
        // Сохраняем Y-координату конца отрисовки изображений следующих фигур (до последней фигуры)
        nextFiguresEndY = startY - offsetY
        
        // Рисуем вертикальную центральную линию (от верхнего стакана до последней фигуры) (если включена отладка)
        val centerLineX = glass.width + 2.5f + 0.5f // та же центральная X, что и для фигур + 0.5
        if (glass.debugNextFigures) {
            drawNextFiguresCenterLine(nextFiguresEndY, startY, centerLineX, glassMaterial())
        }

        // Отрисовываем таблицу очков за линии
        if (!isNetworkGame) {
            drawScoreExplanation()
        }
    }
    
    /**
     * Рисует индивидуальное обрамление для отдельного изображения фигуры
     */
    private fun drawIndividualFigureBorder(parentNode: Node, borderName: String, pos: CooFloat, scale: Float) {
        parentNode.detachChildNamed(borderName)
        val borderMaterial = materials.byColor(ColorRGBA.White)
        
        val borderNode = Node(borderName)
        
        // Размеры рамки: 4 ширина (по картинке фигуры) и такая же высота
        val frameWidth = 4f * scale // размер буквы
        val frameHeight = 4f * scale
        val lineThickness = 0.1f * scale // Толщина линии
        
        // Позиция рамки (pos - это левый нижний угол фигуры)
        val frameX = pos.x
        val frameY = pos.y // нижняя граница рамки
        
        // Создаем рамку из линий
        // Верхняя линия
        val topLineQuad = Quad(frameWidth, lineThickness)
        val topLineGeom = Geometry("${borderName}_top", topLineQuad)
        topLineGeom.material = borderMaterial
        topLineGeom.localTranslation = Vector3f(frameX, frameY + frameHeight, 0f)
        borderNode.attachChild(topLineGeom)
        
        // Нижняя линия
        val bottomLineQuad = Quad(frameWidth, lineThickness)
        val bottomLineGeom = Geometry("${borderName}_bottom", bottomLineQuad)
        bottomLineGeom.material = borderMaterial
        bottomLineGeom.localTranslation = Vector3f(frameX, frameY, 0f)
        borderNode.attachChild(bottomLineGeom)
        
        // Левая линия
        val leftLineQuad = Quad(lineThickness, frameHeight)
        val leftLineGeom = Geometry("${borderName}_left", leftLineQuad)
        leftLineGeom.material = borderMaterial
        leftLineGeom.localTranslation = Vector3f(frameX, frameY, 0f)
        borderNode.attachChild(leftLineGeom)
        
        // Правая линия
        val rightLineQuad = Quad(lineThickness, frameHeight)
        val rightLineGeom = Geometry("${borderName}_right", rightLineQuad)
        rightLineGeom.material = borderMaterial
        rightLineGeom.localTranslation = Vector3f(frameX + frameWidth, frameY, 0f)
        borderNode.attachChild(rightLineGeom)
        
        parentNode.attachChild(borderNode)
    }

    // Переход для nextFigureNode (CooFloat поддерживает дробные координаты)
    private fun printFigureAtNodeWithScale(parentNode: Node, nodeName: String, state: FigureState, pos: CooFloat, scale: Float) {
        val type = state.type
        val figureThe = theFigures[type]!!
        val shape = figureThe.shapes[state.shapeIdx]
        val matCore = materials.getMaterial(type)
        val matBorder = materials.getBackMaterial(type)

        val node = Node(nodeName)
        iterateOverShape(shape) { coo, isCell ->
            if (isCell) {
                printCellWithScale(node, coo, matCore, scale)
                printBorderWithScale(node, coo, matBorder, scale)
            } else if (DBG_FIGURE_GRAYS) {
                printDebugCell(node, coo, scale)
            }
        }

        node.setLocalTranslation(pos.x, pos.y, 0f)
        parentNode.detachChildNamed(nodeName)
        parentNode.attachChild(node)
    }

    /**
     * Fills an empty shape slot with the NOT_SET materials, so the whole shape grid shows.
     */
    private fun printDebugCell(node: Node, coo: Coo, scale: Float = 1f) {
        val backCore = materials.getMaterial(NOT_SET)
        val backBorder = materials.getBackMaterial(NOT_SET)

        printCellWithScale(node, coo, backCore, scale)
        printBorderWithScale(node, coo, backBorder, scale)
    }

    /**
     * At scale 1 a cell covers x + 0.05 .. x + 0.95. Its name joins the coordinates with a comma,
     * as in "node_1,2", unlike the underscores in border names.
     */
    private fun printCellWithScale(node: Node, coo: Coo, material: Material, scale: Float = 1f) {
        val prefix = node.name
        val quad = Quad(cellInnerSize * scale, cellInnerSize * scale)
        val geom = Geometry("${prefix}_${coo.x},${coo.y}", quad)
        geom.material = material
        geom.localTranslation = Vector3f((coo.x + cellGap) * scale, (coo.y + cellGap) * scale, 0f)
        node.attachChild(geom)
    }

    /**
     * Four lines of thickness width form a square frame of outer size scale. farEdge = scale - width
     * keeps the far lines inside the cell; with scale 1 and width 0.05, the top line covers
     * 0.95..1.0. Any exception is logged and swallowed, so the cell is then left without a border.
     */
    private fun printBorderWithScale(node: Node, coo: Coo, matBorder: Material, scale: Float = 1f, width: Float = cellGap * scale) {
        try {
            val prefix = node.name
            // updateFading walks into these inner nodes to reach the line geometries.
            val cellBorder = Node("cell_border_${coo.x}_${coo.y}")
            val farEdge = 1f * scale - width

            val p1 = Vector3f(0f, farEdge, 0f)
            val p2 = Vector3f(farEdge, farEdge, 0f)
            val p3 = Vector3f(farEdge, 0f, 0f)
            val p4 = Vector3f(0f, 0f, 0f)
            val gLineBottom = createLineGeometry(nodeName(prefix, "lineBottom", coo), matBorder, p4, p3, width)
            val gLineTop = createLineGeometry(nodeName(prefix, "lineTop", coo), matBorder, p1, p2, width)
            val gLineLeft = createLineGeometry(nodeName(prefix, "lineLeft", coo), matBorder, p4, p1, width)
            val gLineRight = createLineGeometry(nodeName(prefix, "lineRight", coo), matBorder, p3, p2, width)

            cellBorder.attachChild(gLineTop)
            cellBorder.attachChild(gLineBottom)
            cellBorder.attachChild(gLineRight)
            cellBorder.attachChild(gLineLeft)
            // The frame is built at the origin and moved to the cell corner at the same scale as
            // the cell quads.
            cellBorder.setLocalTranslation(coo.x * scale, coo.y * scale, 0f)

            node.attachChild(cellBorder)
        } catch (e: Exception) {
            log.error("exception while creating line", e)
        }
    }

    /**
     * Отрисовывает таблицу очков за линии
     * Каждая строка - это блок клеток шириной 5 клеток, по одному ряду на каждую убранную линию
     * Используются цвета от фигур
     * После блока идут цифры, представляющие количество очков
     */
    private fun drawScoreExplanation() {
        // Начальная позиция справа от стакана
        // Координаты относительно узла nextFigureNode (локальные координаты)
        val startX = glass.width + 1f
        // Rows sit at Y 5, 3.5, 1.5 and -1. Each row is as tall as its blocks, n rows at a 0.5
        // pitch, so the rows stay apart. The table is rebuilt on each call through the fixed node
        // name, and each call logs at info level.
        val startY = 5

        log.info("startY: $startY, startX: $startX, glass.width: ${glass.width}")

        nextFigureNode.detachChildNamed("lineScoreRepresentation")

        // Создаем узел для очков
        val lineScoreNode = Node("lineScoreRepresentation")

        // Получаем очки для линий
        val scoreFor1Line = glass.getScoreForLines(1)
        val scoreFor2Lines = glass.getScoreForLines(2)
        val scoreFor3Lines = glass.getScoreForLines(3)
        val scoreFor4Lines = glass.getScoreForLines(4)

        // Отрисовываем строки таблицы
        drawLineWithScore(lineScoreNode, startX, startY + 0f, 1, scoreFor1Line.toInt())
        drawLineWithScore(lineScoreNode, startX, startY - 1.5f, 2, scoreFor2Lines.toInt())
        drawLineWithScore(lineScoreNode, startX, startY - 3.5f, 3, scoreFor3Lines.toInt())
        drawLineWithScore(lineScoreNode, startX, startY - 6f, 4, scoreFor4Lines.toInt())

        // Добавляем узел очков к nextFigureNode
        nextFigureNode.attachChild(lineScoreNode)
    }
    
    /**
     * Отрисовывает строку таблицы очков
     */
    private fun drawLineWithScore(
        parentNode: Node,
        startX: Float,
        startY: Float,
        lineCount: Int,
        score: Int
    ) {
        // Параметры клеток блока
        val cellSize = 0.45f // размер одной клетки
        val cellSpacing = 0.05f // отступ между клетками
        
        // Создаем узел для строки
        val lineNode = Node("line_$lineCount")
        
        // Рисуем блоки (5 cells по ширине)
        for (i in 0 until lineCount * 5) {
            val cellQuad = Quad(cellSize, cellSize)
            val cellGeom = Geometry("cell_$i", cellQuad)
            
            // Используем цвет от фигуры в зависимости от номера строки
            val material = when (lineCount) {
                1 -> materials.getMaterial(HERO) // HERO
                2 -> materials.getMaterial(TEEWEE) // TEEWEE
                3 -> materials.getMaterial(CLEVELAND_Z) // CLEVELAND_Z
                4 -> materials.getMaterial(ORANGE_RICKY) // ORANGE_RICKY
                else -> materials.getMaterial(BLUE_RICKY)
            }
            cellGeom.material = material
            cellGeom.localTranslation = Vector3f(
                startX + (i % 5) * (cellSize + cellSpacing),
                startY + (i / 5) * (cellSize + cellSpacing),
                0f
            )
            lineNode.attachChild(cellGeom)
        }

        // Рисуем цифры очков (7-сегментные, прямоугольные)
        val scoreNode = Node("score_$lineCount")
        val scoreStr = score.toString()
        val digitSize = 0.3f
        val digitSpacing = 0.1f
        val totalScoreWidth = scoreStr.length * (digitSize + digitSpacing) - digitSpacing // Ширина всех цифр с отступами между ними
        val fixedDigitStartX = startX + 4.0f - totalScoreWidth // Фиксированная позиция справа
        // Lifts the 0.5-tall digits 0.25 per extra block row, which roughly centers them on the
        // block stack. Example: four rows span 0..1.95, and the digits span 0.75..1.25.
        val scoreY = startY + (lineCount - 1) * 0.25f

        // Создаем прямоугольные цифры фиксированной ширины
        createDigitSegments(scoreNode, scoreStr, fixedDigitStartX, scoreY, materials)

        lineNode.attachChild(scoreNode)

        parentNode.attachChild(lineNode)
    }

    /**
     * Draws each character as a 0.3 x 0.5 seven-segment digit at a 0.4 pitch. The score must not
     * be negative: each character is parsed as a digit, and toInt throws on a minus sign.
     * Horizontal segments are 0.24 long starting 0.03 in. The upper verticals start at mid-height
     * (0.25) and the lower ones at the base.
     */
    private fun createDigitSegments(parentNode: Node, scoreStr: String, startX: Float, baseY: Float,
                                   materials: MaterialStore) {
        val digitWidth = 0.3f
        val digitHeight = 0.5f
        val spacing = 0.1f
        val segmentThickness = 0.06f
        val segmentLength = digitWidth - segmentThickness

        for (i in scoreStr.indices) {
            val char = scoreStr[i]
            val digit = char.toString().toInt()

            // Создаем цифру с 7 сегментами
            val digitNode = Node("digit_$i")
            val digitX = startX + i * (digitWidth + spacing)

            // 7-segment display patterns (A, B, C, D, E, F, G)
            val segments = when (digit) {
                0 -> listOf(true, true, true, true, true, true, false)   // 0
                1 -> listOf(false, true, true, false, false, false, false) // 1
                2 -> listOf(true, true, false, true, true, false, true)   // 2
                3 -> listOf(true, true, true, true, false, false, true)   // 3
                4 -> listOf(false, true, true, false, false, true, true)  // 4
                5 -> listOf(true, false, true, true, false, true, true)   // 5
                6 -> listOf(true, false, true, true, true, true, true)    // 6
                7 -> listOf(true, true, true, false, false, false, false)  // 7
                8 -> listOf(true, true, true, true, true, true, true)     // 8
                9 -> listOf(true, true, true, true, false, true, true)    // 9
                else -> listOf(false, false, false, false, false, false, false)
            }

            // Segment A (top) - yellow
            if (segments[0]) {
                val segQuad = Quad(segmentLength, segmentThickness)
                val segGeom = Geometry("seg_a", segQuad)
                segGeom.material = materials.byColor(ColorRGBA.Yellow)
                segGeom.setLocalTranslation(digitX + segmentThickness/2, baseY + digitHeight - segmentThickness, 0f)
                digitNode.attachChild(segGeom)
            }

            // Segment B (top-right) - yellow
            if (segments[1]) {
                val segQuad = Quad(segmentThickness, segmentLength)
                val segGeom = Geometry("seg_b", segQuad)
                segGeom.material = materials.byColor(ColorRGBA.Yellow)
                segGeom.setLocalTranslation(digitX + digitWidth - segmentThickness, baseY + digitHeight/2, 0f)
                digitNode.attachChild(segGeom)
            }

            // Segment C (bottom-right) - yellow
            if (segments[2]) {
                val segQuad = Quad(segmentThickness, segmentLength)
                val segGeom = Geometry("seg_c", segQuad)
                segGeom.material = materials.byColor(ColorRGBA.Yellow)
                segGeom.setLocalTranslation(digitX + digitWidth - segmentThickness, baseY, 0f)
                digitNode.attachChild(segGeom)
            }

            // Segment D (bottom) - yellow
            if (segments[3]) {
                val segQuad = Quad(segmentLength, segmentThickness)
                val segGeom = Geometry("seg_d", segQuad)
                segGeom.material = materials.byColor(ColorRGBA.Yellow)
                segGeom.setLocalTranslation(digitX + segmentThickness/2, baseY, 0f)
                digitNode.attachChild(segGeom)
            }

            // Segment E (bottom-left) - yellow
            if (segments[4]) {
                val segQuad = Quad(segmentThickness, segmentLength)
                val segGeom = Geometry("seg_e", segQuad)
                segGeom.material = materials.byColor(ColorRGBA.Yellow)
                segGeom.setLocalTranslation(digitX, baseY, 0f)
                digitNode.attachChild(segGeom)
            }

            // Segment F (top-left) - yellow
            if (segments[5]) {
                val segQuad = Quad(segmentThickness, segmentLength)
                val segGeom = Geometry("seg_f", segQuad)
                segGeom.material = materials.byColor(ColorRGBA.Yellow)
                segGeom.setLocalTranslation(digitX, baseY + digitHeight/2, 0f)
                digitNode.attachChild(segGeom)
            }

            // Segment G (middle) - yellow
            if (segments[6]) {
                val segQuad = Quad(segmentLength, segmentThickness)
                val segGeom = Geometry("seg_g", segQuad)
                segGeom.material = materials.byColor(ColorRGBA.Yellow)
                segGeom.setLocalTranslation(digitX + segmentThickness/2, baseY + digitHeight/2, 0f)
                digitNode.attachChild(segGeom)
            }

            parentNode.attachChild(digitNode)
        }
    }

    /**
     * Метод отрисовки падающей фигуры
     */
    fun drawGlassFigure() {
        currentFigureNode.detachAllChildren()
        projectionNode.detachAllChildren()
        if (glass.figure.type == NOT_SET) {
            log.info("figure not set, skip drawing")
            return
        }
        printFigureAtNode(currentFigureNode, "fallingFigure", glass.figure, glass.figure.position)
        drawFigureProjection(projectionNode, "fallingProjection", glass.figure, glass.figure.position)
    }
    /**
     * Only Windows, Linux and MacOS count as desktop; any other OS value gets neither desktop nor
     * Android layout.
     */
    private fun isDesktop(): Boolean {
        val platform = JmeSystem.getPlatform()
        return platform.os == com.jme3.system.Platform.Os.Windows ||
               platform.os == com.jme3.system.Platform.Os.Linux ||
               platform.os == com.jme3.system.Platform.Os.MacOS
    }
    
    private fun isAndroid(): Boolean {
        val platform = JmeSystem.getPlatform()
        return platform.os == com.jme3.system.Platform.Os.Android
    }
    
    /**
     * On desktop, four extra columns are reserved for previews, and only the height from the
     * destructured pair is used. Example, 1280x720 with a 10x20 glass: min(576 / 20, 1024 / 14) =
     * 28.8. On Android, 66% of the height and 60% of the width are used. Example, 1080x2400:
     * min(64.8, 79.2) = 64.8. Any other platform returns the current field. Calling this does not
     * rescale node.
     */
    fun calculateCellSize(): Float {
        if (isDesktop()) {
            // Десктоп: высота стакана зависит от наличия кнопок управления
            val (glassHeight) = when {
                controlSet != ControlSet.NONE -> {
                    // Есть кнопки управления: высота стакана = 66%, отступ снизу = 34%
                    val h = size.y.toFloat() * 0.66f
                    val y = size.y.toFloat() * 0.34f
                    Pair(h, y)
                }
                else -> {
                    // Нет кнопок управления: высота стакана = 80%, отступ снизу = 10%
                    val h = size.y.toFloat() * 0.8f
                    val y = size.y.toFloat() * 0.1f
                    Pair(h, y)
                }
            }
            val glassWidth = size.x.toFloat() * 0.8f
            
            // Справа от стакана оставляем 4 клетки под следующие фигуры
            return minOf(glassHeight / glass.height, glassWidth / (glass.width + 4))
        } else if (isAndroid()) {
            // Андроид: под стакан 66% высоты и 60% ширины экрана
            val effectiveHeight = size.y.toFloat() * 0.66f
            val effectiveWidth = size.x.toFloat() * 0.6f
            
            val heightBasedSize = effectiveHeight / glass.height
            val widthBasedSize = effectiveWidth / glass.width
            
            return minOf(widthBasedSize, heightBasedSize)
        } else {
            return cellSize
        }
    }

    companion object {
        /**
         * Walks shape.shape row by row. The row index becomes y and the column becomes x, and each
         * slot's flag says whether it is a cell. As a companion function it needs no drawer
         * instance.
         */
        fun iterateOverShape(shape: FigureShape, callback: (Coo, Boolean) -> Unit) {
            shape.shape.forEachIndexed { y, line ->
                line.forEachIndexed { x, cell ->
                    callback(Coo(x, y), cell)
                }
            }
        }
    }
}
