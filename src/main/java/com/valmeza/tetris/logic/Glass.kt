package com.valmeza.tetris.logic

import com.valmeza.common.utils.RandomGenerator
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.logic.dto.CrackResult
import com.valmeza.tetris.logic.dto.MoveFigureResult
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureShape
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.logic.figure.provider.FigureProvider
import com.valmeza.tetris.replay.CrackType
import com.valmeza.tetris.replay.ReplayRecorder
import com.valmeza.tetris.saved.GameStatistics
import com.valmeza.tetris.score.NewScoreManager
import com.valmeza.tetris.score.ScoreManager
import com.valmeza.tetris.score.ScoreManagerFactory
import com.valmeza.tetris.ui.LevelTimingBlock
import com.valmeza.tetris.ui.drawer.GlassDrawer
import com.valmeza.tetris.ui.states.TetrisGameStateBase
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min

/**
 * Tetris glass
 */
class Glass(val width: Int,
            val height: Int,
            private val startingLevel: Int,
            val figures: List<FigureThe>,
            private val levelDuration: Long = DefGlassSizes.LEVEL_DURATION,
            var figureProvider: FigureProvider,
            private val scoreManager: ScoreManager = ScoreManagerFactory.createScoreManager(),
            private val onCreateFlyingCell: ((x: Int, y: Int, type: FigureType, fadeFactor: Float) -> Unit)? = null,
            private val onCreateMiniFlyingCells: ((x: Int, y: Int, type: FigureType, fadeFactor: Float) -> Unit)? = null,
            /** Optional replay recorder — records all game events for replay functionality. */
            val replayRecorder: ReplayRecorder? = null,
            /** Generator for selecting which faded cell to crack. */
            private val brokenCellsGenerator: RandomGenerator = RandomGenerator()) {
    var gameDurationSeconds: Int = 300
    val log = LoggerFactory.getLogger(Glass::class.java)

    var drawPreview = true
    var drawGrid = true
    var debugNextFigures = false

    var nextFiguresCount: Int = AppConstants.DEFAULT_NEXT_FIGURES_COUNT
    private val nextFigures = ConcurrentLinkedQueue<FigureState>()
    private val minFiguresInQueue = AppConstants.DEFAULT_MIN_FIGURES_IN_QUEUE

    /**
     * NOT_SET is a placeholder that sits above the glass. moveGlassFigure ignores it until
     * nextFigure() replaces it.
     */
    var figure: FigureState = FigureState(FigureType.NOT_SET, 0, Coo(width / 2 - 2, height))
    var state = GlassState.FALLING
    var endTime: Long = 0
    /**
     * Setting startTime also sets endTime, so isFinished() stays false until endTime is moved past
     * startTime when the game ends.
     */
    var startTime: Long = 0
    set(value) {
        endTime = value
        field = value
    }

    // Crack mechanic tracking
    var lastCrackTime: Long = 0
    
    // Dual-scoring system tracking
    var lastScoreIncrement: Long = 0
    var lastBaseScoreIncrement: Long = 0
    var lastComboBonus: Long = 0

    /** Crack bonus award (points for cracked cells in cleared lines) */
    var lastCrackBonus: Long = 0

    /** Current level */
    var level: Int = 0

    /** Level timing manager */
    val timing = LevelTimingBlock(startingLevel, levelDuration)

    /**
     * The stack is indexed [y][x], with row 0 at the bottom, because figures fall by decreasing y.
     */
    var currentStack: Array<Array<GlassCell>> = Array(height) { Array(width) { GlassCell.EMPTY } }
    val theFigures: MutableMap<FigureType, FigureThe> = mutableMapOf()

    var statistics = GameStatistics()

    init {
            // Generate figures up-front so that 'nextFigures' has items when UI draws/init
            refillNextFigures()
            initFigures()
        }

        fun initFigures() {
            // A later entry with the same type replaces an earlier one, so each type maps to one
            // FigureThe.
            figures.forEach { theFigures[it.type] = it }
        }

        /**
         * Refill the nextFigures queue using the FigureProvider.
         */
        @Synchronized
        private fun refillNextFigures() {
            log.info("refill next figures: size: {} min: {}", nextFigures.size, minFiguresInQueue)
            // needed is at least DEFAULT_FIGURES_TO_PROVIDE, so a queue that is one short still
            // receives a full batch.
            if (nextFigures.size < minFiguresInQueue) {
                val needed = (minFiguresInQueue - nextFigures.size)
                    .coerceAtLeast(AppConstants.DEFAULT_FIGURES_TO_PROVIDE)
                log.info("refill next figures, needed: {} (current size is; {}, min allowed: {})", needed, nextFigures.size, minFiguresInQueue)
                figureProvider.provideFigures(
                    needed
                ) { provided ->
                    log.info("figure provider, came figure size: {}", provided.size)
                    nextFigures.addAll(provided)
                }
            }
        }

        /**
         * This is true only after endTime has been set later than startTime, which happens on game
         * over.
         */
        fun isFinished() = endTime > startTime

        fun inGameTime(): Long {
            if (isFinished()) {
                return endTime - startTime
            } else {
                val now = System.currentTimeMillis()
                return now - startTime
            }
        }

        fun timescore(): Long {
            // Integer division truncates, so 59999 ms counts as 59 s. Time beyond
            // gameDurationSeconds earns nothing: 420 s played with a 300 s cap scores as 300 s.
            val gameTimeSeconds = inGameTime() / 1000
            val maxGameTimeSeconds = gameDurationSeconds.toLong()
            val timeForScoring = min(gameTimeSeconds, maxGameTimeSeconds)
            return scoreManager.calculateTimeScore(timeForScoring)
        }

        val currentScore: Long get() {
            return scoreManager.getCurrentScore() + timescore()
        }

        fun addScore(score: Long) {
            scoreManager.addScore(score)
        }

        /**
         * Adds score for clearing the specified number of lines
         */
        fun addScoreForLines(lines: Int) {
            val scoreDetails = scoreManager.addScoreForLinesDetailed(lines)
            // Store the increments for UI display
            lastScoreIncrement = scoreDetails.total
            lastBaseScoreIncrement = scoreDetails.baseScore
            lastComboBonus = scoreDetails.comboBonus
            log.info("[DEBUG_LOG] Lines cleared: {}, Score awarded: {} (base: {}, combo: {}), Score manager: {}", lines, scoreDetails.total, scoreDetails.baseScore, scoreDetails.comboBonus, scoreManager.getName())
        }

        /**
         * Gets the score that would be awarded for clearing the specified number of lines
         * without actually awarding it (useful for UI preview)
         */
        fun getScoreForLines(lines: Int): Long {
            // Create a temporary scoremanager to calculate score without affecting the main one
            val tempScoreManager = ScoreManagerFactory.createScoreManager()
            return tempScoreManager.addScoreForLines(lines)
        }

        fun isLineWoHoles(y: Int): Boolean {
            for (x in 0 until width) {
                if (currentStack[y][x].isEmpty()) return false
            }
            return true
        }

        @Deprecated("Use figureProvider instead", ReplaceWith("figureProvider.provideFigures(1).first()"))
        private fun newFigureState(): FigureState {
            return figureProvider.provideFigures(1).first()
        }

        /**
         * Produce the next figure for play (consume from the internal queue).
         */
        @Synchronized
        fun nextFigure(): Boolean {
            log.debug("next figure")
            // Top up the queue before polling
            refillNextFigures()

            // The queue can still be empty here if the provider has added nothing. The current
            // figure is then left unchanged and false is returned.
            if (nextFigures.isEmpty()) {
                log.error("no more figures in queue, yet")
                return false
            }
            figure = nextFigures.poll()
            log.debug("next figure, figure: $figure")
            // Record spawn event for replay
            replayRecorder?.recordFigureSpawn(
                type     = figure.type,
                shapeIdx = figure.shapeIdx,
                x        = figure.position.x,
                y        = figure.position.y)
            // Try to refill queue now that a figure has been consumed.
            refillNextFigures()
            return true
        }

        @Synchronized
        fun getNextFigureAt(index: Int): FigureState? {
            log.debug("getNextFigureAt {}", index)
            refillNextFigures()
            // ConcurrentLinkedQueue has no index access, so a snapshot list is taken to read
            // position index.
            val queue = nextFigures.toList()
            return if (queue.size > index) {
                queue[index]
            } else {
                null
            }
        }

        fun isFittable(shape: FigureShape, pos: Coo, offset: Coo): Boolean {
            var fittable = true
            GlassDrawer.iterateOverShape(shape) { coo, cell ->
                if (!fittable) return@iterateOverShape
                if (!cell) return@iterateOverShape

                val cellX = coo.x + pos.x + offset.x
                val cellY = coo.y + pos.y + offset.y
                // The x range is checked first, so the stack lookup below never indexes outside a
                // row.
                if (cellX < 0 || cellX >= width) fittable = false

                // a figure may stick out above the glass (it is created there),
                // but never below the bottom
                if (cellY < 0) fittable = false
                // This stops before indexing the stack with a negative or out-of-range coordinate.
                if (!fittable) return@iterateOverShape

                // Cells at or above height are outside the stack and always count as free, so a
                // figure can spawn above the glass.
                if (cellY < currentStack.size) {
                    if (!currentStack[cellY][cellX].isEmpty()) {
                        fittable = false
                    }
                }
            }
            return fittable
        }

        fun rotateFigure(): MoveFigureResult {
            val figureThe = theFigures[figure.type]!!
            // The shape index wraps around, so the last shape rotates back to shape 0.
            val newShapeIdx = (figure.shapeIdx + 1) % figureThe.shapes.size
            val newShape = figureThe.shapes[newShapeIdx]

            // If the rotated shape does not fit, it is tried with offsets in this order: none, one
            // MOVE_LEFT, two MOVE_LEFT, one MOVE_RIGHT, two MOVE_RIGHT. The first one that fits
            // wins.
            var offset = TetrisGameStateBase.MOVE_NONE
            var fittable = isFittable(newShape, figure.position, offset)
            if (!fittable) {
                offset = TetrisGameStateBase.MOVE_LEFT
                fittable = isFittable(newShape, figure.position, offset)
                if (!fittable) {
                    offset += TetrisGameStateBase.MOVE_LEFT
                    fittable = isFittable(newShape, figure.position, offset);
                }
            }
            if (!fittable) {
                offset = TetrisGameStateBase.MOVE_RIGHT
                fittable = isFittable(newShape, figure.position, offset)
                if (!fittable) {
                    offset += TetrisGameStateBase.MOVE_RIGHT
                    fittable = isFittable(newShape, figure.position, offset);
                }
            }
            // The new shape index is set before moving, so moveGlassFigure checks the offset
            // against the rotated shape. Since that offset was already found to fit, the move
            // succeeds.
            if (fittable) {
                figure.shapeIdx = newShapeIdx
                // Record rotation before applying offset
                replayRecorder?.recordFigureRotate(newShapeIdx)
                moveGlassFigure(offset)
            }
            // MOVING is returned even when no rotation fitted; in that case the figure is left
            // unchanged.
            return MoveFigureResult.MOVING
        }

        fun moveGlassFigureDownHard(): MoveFigureResult {
            val figureThe = theFigures[figure.type]!!
            val shape = figureThe.shapes[figure.shapeIdx]
            val step = Coo(0, -1)
            // Each one-row drop is recorded separately, so a replay sees the whole fall before the
            // landing.
            while (isFittable(shape, figure.position, step)) {
                figure.position += step
                replayRecorder?.recordFigureMove(figure.position.x, figure.position.y)
            }
            return fixFigureInGlassAndCreateNewOne()
        }

        fun moveGlassFigure(offset: Coo): MoveFigureResult {
            val pos = figure.position
            log.debug("glass figure, pos: {} type: {} shapeIdx: {} offset: {}", pos, figure.type, figure.shapeIdx, offset)
            if (figure.type == FigureType.NOT_SET) return MoveFigureResult.MOVING

            log.debug("theFigures.size: {}", theFigures.size)
            val figureThe = theFigures[figure.type]!!
            val shape = figureThe.shapes[figure.shapeIdx]
            if (isFittable(shape, pos, offset)) {
                figure.position = pos + offset
                replayRecorder?.recordFigureMove(figure.position.x, figure.position.y)
                return MoveFigureResult.MOVING
            }
            // Only a failed downward move locks the figure. A blocked sideways move is simply
            // ignored.
            if (offset == TetrisGameStateBase.MOVE_DOWN) {
                log.info("move down")
                return fixFigureInGlassAndCreateNewOne()
            }
            return MoveFigureResult.MOVING
        }

        protected fun fixFigureInGlassAndCreateNewOne(): MoveFigureResult {
            val theFigure = theFigures[figure.type]!!
            val shape = theFigure.shapes[figure.shapeIdx]
            val pos = figure.position

            var gameOver = false

            statistics.incFigure(figure.type)

            // Cells inside the glass are written even when other cells of the figure stick out
            // above it and end the game.
            GlassDrawer.iterateOverShape(shape) { coo, cell ->
                if (!cell) return@iterateOverShape

                val cellX = coo.x + pos.x
                val cellY = coo.y + pos.y
                if (cellY < currentStack.size) {
                    // Use current time in milliseconds for fade timing
                    currentStack[cellY][cellX] = GlassCell(theFigure.type, System.currentTimeMillis())
                }
                else {
                    gameOver = true
                }
            }
            // Record the landing in replay log (includes x,y,type,state)
            replayRecorder?.recordFigureLand(pos.x, pos.y, figure.type, figure.shapeIdx)
            // Award score for placing this figure to the current score manager
            val scoreBefore = currentScore
            // The placement score is awarded even when this landing ends the game. The recorded
            // delta is the change in currentScore, which includes the time part.
            scoreManager.addScoreForFigure()
            val scoreAfter = currentScore
            replayRecorder?.recordScoreChange(scoreAfter - scoreBefore, scoreAfter)
            // Setting endTime here is what makes isFinished() true and freezes inGameTime().
            if (gameOver) {
                endTime = System.currentTimeMillis()
                return MoveFigureResult.OVER
            }
            return makeGlassCuttingDown()
        }

        protected fun makeGlassCuttingDown(): MoveFigureResult {
            val lineToCutDown = mutableListOf<Int>()
            for (y in 0 until height) {
                if (isLineWoHoles(y)) {
                    lineToCutDown += y
                }
            }
            // With no full rows the combo is reset, and the shown line and crack increments are
            // set back to zero.
            if (lineToCutDown.isEmpty()) {
                // If no lines are cleared, reset combo counter
                log.debug("[DEBUG_LOG] Figure placed, no lines cleared - resetting combo (Score manager: {})", scoreManager.getName())
                scoreManager.onFigurePlacedNoLines()
                // Reset last score increments when no lines are cleared
                lastScoreIncrement = 0
                lastCrackBonus = 0
                return MoveFigureResult.FITTED
            }
            // Rows are removed from the highest index down, so removing one row never shifts a row
            // that is still waiting to be removed. With full rows 1 and 3, row 3 goes first, and
            // row 1 is still at index 1. In ascending order, removing row 1 would move row 3's
            // contents to index 2, and index 3 would then drop the wrong row.
            lineToCutDown.sortDescending()
            // increment statistics for line clears
            // if this fails, do not let UI or game loop crash because of statistics
            try {
                statistics.incLines(lineToCutDown.size)
            } catch (e: Exception) {
                log.error("Failed to update statistics for line clears: {}", lineToCutDown.size, e)
            }
            log.debug("cutting down lines: {}", lineToCutDown)
            
            // Award bonus points for cracked cells in cleared lines
            var crackedCellCount = 0
            // Cracked cells must be counted before the rows are shifted away further down, or the
            // cleared cells would no longer be there to count.
            for (line in lineToCutDown) {
                for (x in 0 until width) {
                    val cell = currentStack[line][x]
                    if (!cell.isEmpty() && cell.isCracked) {
                        crackedCellCount++
                    }
                }
            }
            
            if (crackedCellCount > 0) {
                // 50 bonus points per cracked cell
                val crackBonus = crackedCellCount * GlassCell.CRACK_BONUS_SCORE
                lastCrackBonus = crackBonus.toLong()
                val scoreBefore = currentScore
                addScore(crackBonus.toLong())
                val scoreAfter = currentScore
                replayRecorder?.recordScoreChange(scoreAfter - scoreBefore, scoreAfter)
                
                // Update statistics
                try {
                    statistics.incCrackedCells(crackedCellCount)
                } catch (e: Exception) {
                    log.error("Failed to update cracked cells stats", e)
                }
                
                log.info("Awarded {} bonus points for {} cracked cells", crackBonus, crackedCellCount)
            } else {
                lastCrackBonus = 0
            }
            
            // Create flying cells for lines that will be cleared before clearing them
            for (line in lineToCutDown) {
                for (x in 0 until width) {
                    val cell = currentStack[line][x]
                    if (!cell.isEmpty() && onCreateFlyingCell != null) {
                        // Create a flying cell for each filled cell in the line
                        // Pass the current fade factor to the flying cell for consistent appearance
                        onCreateFlyingCell.invoke(x, line, cell.type, cell.getFadeFactor())
                        log.debug("Created flying cell at ({}, {}) with type {} and fade factor {}", x, line, cell.type, cell.getFadeFactor())
                    }
                }
            }
            
            // This relies on the descending order from above. Each cleared row is overwritten by
            // the rows above it, each moving down by one, and the top row becomes empty.
            for (line in lineToCutDown) {
                for (y in line until height) {
                    val ySource = y + 1
                    for (x in 0 until width) {
                        currentStack[y][x] = if (ySource >= height) GlassCell.EMPTY else currentStack[ySource][x]
                    }
                }
            }
            // Notify replay recorder that specific lines have been cleared
            replayRecorder?.recordLinesCleared(lineToCutDown)
            // Award score for clearing lines via current score manager
            val scoreBefore = currentScore
            addScoreForLines(lineToCutDown.size)
            val scoreAfter = currentScore
            replayRecorder?.recordScoreChange(scoreAfter - scoreBefore, scoreAfter)

            // increment combo lines in statistics... again, do not allow exceptions here
            try {
                // Only increment combos if bonus was actually awarded
                if (lastComboBonus > 0) {
                    // Counted under the size the bonus was paid for (the smallest clear of the combo).
                    statistics.incCombo(NewScoreManager.SCORES_FOR_LINES.entries.first { it.value.toLong() == lastComboBonus }.key)
                }
            } catch (e: Exception) {
                log.error("Failed to update statistics for combo clears: {}", lineToCutDown.size, e)
            }
            // Compute total lines cleared from statistics and record a checkpoint for replay
            val totalLines = statistics.oneLineClears + 2 * statistics.twoLineClears + 3 * statistics.threeLineClears + 4 * statistics.fourLineClears
            replayRecorder?.recordCheckpoint(currentScore, totalLines, level)

            return MoveFigureResult.SHRINKING
        }

    /**
     * Current time in milliseconds
     */
    protected fun now(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Randomly select and crack a faded cell.
     * If the cell is already cracked, it breaks it into mini flying cells.
     * @return CrackResult indicating what happened
     */
    fun crackRandomFadedCell(): CrackResult {
        // Collect all faded cells
        val fadedCells = mutableListOf<Coo>()
        for (y in 0 until height) {
            for (x in 0 until width) {
                val cell = currentStack[y][x]
                // Only non-empty, faded cells can be cracked.
                if (!cell.isEmpty() && cell.isFaded()) {
                    fadedCells.add(Coo(x, y))
                }
            }
        }
        
        if (fadedCells.isEmpty()) {
            log.debug("No faded cells to crack")
            return CrackResult.NOTHING
        }
        
        // Choose random faded cell
        val randomIndex = brokenCellsGenerator.nextInt(fadedCells.size)
        val chosenCell = fadedCells[randomIndex]
        val existingCell = currentStack[chosenCell.y][chosenCell.x]

        // Each cell goes through two stages: the first time it is picked it becomes cracked, and
        // the next time it is picked it is broken and removed.
        return if (existingCell.isCracked) {
            // Cell is already cracked - break it into mini cells
            log.info("Selected cell at ({}, {}) is already cracked - breaking it into mini cells", chosenCell.x, chosenCell.y)
            replayRecorder?.recordCrack(chosenCell.x, chosenCell.y, CrackType.BROKE)
            breakCell(chosenCell.x, chosenCell.y)
            CrackResult.BROKE
        } else {
            // Crack the cell
            currentStack[chosenCell.y][chosenCell.x] = existingCell.copy(isCracked = true)
            log.info("Cracked cell at ({}, {})", chosenCell.x, chosenCell.y)
            replayRecorder?.recordCrack(chosenCell.x, chosenCell.y, CrackType.CRACK)
            CrackResult.CRACK
        }
    }
    
    /**
     * Break a cracked cell into 4 mini flying cells.
     * Removes the cell from the stack and creates 4 flying mini cells.
     */
    private fun breakCell(x: Int, y: Int) {
        val cell = currentStack[y][x]
        // Breaking an empty cell does nothing. Otherwise the cell is emptied even when no
        // mini-cell callback was given.
        if (cell.isEmpty()) return
        
        // Create flying mini cells
        if (onCreateMiniFlyingCells != null) {
            onCreateMiniFlyingCells.invoke(x, y, cell.type, cell.getFadeFactor())
            log.info("Broke cell at ({}, {}) into 4 mini cells with fade factor {}", x, y, cell.getFadeFactor())
        }
        
        // Remove the cell from the stack
        currentStack[y][x] = GlassCell.EMPTY
    }

    /**
     * Update crack logic
     * Call this from the game loop
     * @return CrackResult indicating if a crack happened (for particle effects)
     */
    fun updateCrackLogic(): CrackResult {
        // The first call only starts the crack timer and never cracks anything.
        if (lastCrackTime == 0L) {
            lastCrackTime = now()
            return CrackResult.NOTHING
        }

        val currentTime = now()
        val timeSinceLastCrack = currentTime - lastCrackTime

        // Check if it's time to crack (15 seconds)
        if (timeSinceLastCrack >= GlassCell.CRACK_INTERVAL_MS) {
            val crackResult = crackRandomFadedCell()
            if (crackResult != CrackResult.NOTHING) {
                // The timer is reset only when something actually cracked or broke. Once 15 s have
                // passed with no faded cells, the next call after a cell fades acts at once.
                lastCrackTime = currentTime
                return crackResult
            }
        }
        
        return CrackResult.NOTHING
    }
}
