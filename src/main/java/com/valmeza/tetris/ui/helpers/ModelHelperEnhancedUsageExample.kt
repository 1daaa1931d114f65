/*
 * Demonstrates driving ModelHelper through loading, stopping and restarting animation, timed
 * movement and removal, and wraps those calls in three small stateful holders. Each holder keeps
 * the ModelHelper.ModelInstance returned by loadModel and sends every later call through it. When
 * nothing is loaded, each such call returns false. InteractiveModelController holds one model slot
 * and tracks its own animation flag. GamePiece maps grid coordinates to world coordinates by
 * multiplying them by cellSize. AnimatedSceneManager keeps a list of named instances, each with
 * its own animation flag.
 */
package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

/**
 * 🎮 ПРИМЕР ИСПОЛЬЗОВАНИЯ РАСШИРЕННОГО ModelHelper
 * Показывает все новые возможности:
 * - Добавление моделей
 * - Остановка/запуск анимаций
 * - Плавное перемещение моделей
 * - Удаление моделей со сцены
 */
object ModelHelperEnhancedUsageExample {

    /**
     * 📋 Полный пример жизненного цикла модели
     */
    fun demonstrateAllFeatures(
        modelHelper: ModelHelper,
        modelPath: String,
        initialPosition: Vector3f
    ): ModelHelper.ModelInstance? {
        // Runs the whole lifecycle in order: load, stop the animation, start a 3-second move, then
        // schedule a restart and a removal on background threads.
        println("=== ADDING MODEL ===")
        
        // 🎬 Создаем модель с анимацией и масштабом 200px
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = initialPosition,
            uniformScale = 200f,
            autoStart = true,
            hasBuiltInLight = true
        )
        
        val modelInstance = modelHelper.loadModel(config)
        // When loading fails the demo ends here, so no move is started and neither delayed thread
        // is created.
        if (modelInstance == null) {
            println("Failed to load model!")
            return null
        }
        
        println("=== STOPPING ANIMATION ===")
        
        // ⏹️ Останавливаем анимацию
        val stopResult = modelHelper.stopAnimation(modelInstance)
        println("Animation stopped: $stopResult")
        
        println("=== MOVING MODEL SMOOTHLY ===")
        
        // 🚀 Перемещаем модель плавно в новую точку за 3 секунды
        val newPosition = Vector3f(
            initialPosition.x + 200f,
            initialPosition.y + 100f,
            initialPosition.z
        )
        
        // The target is offset by (+200, +100, 0). For example, a start of (10, 0, 5) becomes
        // (210, 100, 5), reached over 3 seconds.
        val moveResult = modelHelper.moveModel(modelInstance, newPosition, 3.0f)
        println("Started smooth movement: $moveResult")
        
        // ▶️ Запускаем анимацию снова через 3.5 секунды
        Thread {
            // 3500 ms is half a second past the 3-second move, so the restart should come after
            // the movement ends. It runs on its own thread, not on the caller's thread.
            Thread.sleep(3500) // Ждем окончания движения
            println("=== STARTING ANIMATION AGAIN ===")
            modelHelper.startAnimation(modelInstance, "Running")
        }.start()
        
        // 🗑️ Удаляем модель через 8 секунд
        Thread {
            // Both threads start almost together, so removal happens about 8 seconds after this
            // method returns. That is roughly 4.5 seconds after the restart.
            Thread.sleep(8000)
            println("=== REMOVING MODEL ===")
            modelHelper.removeModel(modelInstance)
            println("Model removed from scene")
        }.start()
        
        // The instance is returned at once, before either delayed step has run, and it stays
        // referenced here even after removal.
        return modelInstance
    }
    
    /**
     * 🎮 Пример интерактивного управления
     */
    fun createInteractiveModelControl(
        modelHelper: ModelHelper,
        modelPath: String
    ): InteractiveModelController {
        return InteractiveModelController(modelHelper, modelPath)
    }
    
    /**
     * 🎯 Пример игровой логики с плавными движениями
     */
    fun createGamePiece(
        modelHelper: ModelHelper,
        modelPath: String,
        gridPosition: Vector3f,
        cellSize: Float
    ): GamePiece {
        return GamePiece(modelHelper, modelPath, gridPosition, cellSize)
    }
    
    /**
     * 🎪 Пример создания сцены с несколькими моделями
     */
    fun createAnimatedScene(modelHelper: ModelHelper): AnimatedSceneManager {
        return AnimatedSceneManager(modelHelper)
    }

    /**
     * 🎮 Интерактивный контроллер модели
     */
    class InteractiveModelController(
        private val modelHelper: ModelHelper,
        private val modelPath: String
    ) {
        private var currentModel: ModelHelper.ModelInstance? = null
        /**
         * Starts as true to match autoStart = true in addModel. It is a local record only and is
         * never read back from ModelHelper.
         */
        private var isAnimationRunning = true
        
        fun addModel(position: Vector3f, scale: Float): Boolean {
            // Only one model is kept at a time, so a second add is refused until removeModel
            // clears the slot.
            if (currentModel != null) {
                println("Model already exists! Remove it first.")
                return false
            }
            
            val config = ModelHelper.ModelConfig(
                modelPath = modelPath,
                initialPosition = position,
                uniformScale = scale,
                autoStart = true,
                hasBuiltInLight = false
            )
            
            currentModel = modelHelper.loadModel(config)
            // The flag is set to true even when loadModel returned null. isModelLoaded, not this
            // flag, tells whether the load succeeded.
            isAnimationRunning = true
            return currentModel != null
        }
        
        fun removeModel(): Boolean {
            // Returns false when no model is held. The slot and the flag are cleared whatever
            // removeModel does.
            return currentModel?.let { model ->
                modelHelper.removeModel(model)
                currentModel = null
                isAnimationRunning = false
                true
            } ?: false
        }
        
        fun toggleAnimation(): Boolean {
            return currentModel?.let { model ->
                if (isAnimationRunning) {
                    modelHelper.stopAnimation(model)
                    isAnimationRunning = false
                } else {
                    modelHelper.startAnimation(model, "Walking")
                    isAnimationRunning = true
                }
                true
            } ?: false
        }
        
        fun moveModelTo(newPosition: Vector3f, durationSeconds: Float): Boolean {
            // Passes moveModel's own result through, or gives false when no model is loaded.
            return currentModel?.let { model ->
                modelHelper.moveModel(model, newPosition, durationSeconds)
            } ?: false
        }
        
        /**
         * This does not change isAnimationRunning, so a later toggle still acts on the old flag
         * value.
         */
        fun switchAnimation(animationName: String): Boolean {
            return currentModel?.let { model ->
                modelHelper.startAnimation(model, animationName)
            } ?: false
        }
        
        fun getCurrentModel(): ModelHelper.ModelInstance? = currentModel
        fun isModelLoaded(): Boolean = currentModel != null
        fun isAnimationPlaying(): Boolean = isAnimationRunning
    }

    /**
     * 🎯 Пример игровой фигуры
     */
    class GamePiece(
        private val modelHelper: ModelHelper,
        private val modelPath: String,
        initialGridPosition: Vector3f,
        private val cellSize: Float
    ) {
        private var modelInstance: ModelHelper.ModelInstance? = null
        /**
         * Cloned so that later changes to the caller's vector cannot shift the stored grid
         * position.
         */
        private var currentGridPosition = initialGridPosition.clone()
        
        init {
            // Loading starts as soon as the piece is constructed. If the load fails, isAlive
            // reports false and every other call returns false.
            spawn()
        }
        
        fun spawn(): Boolean {
            val worldPosition = gridToWorldPosition(currentGridPosition)
            
            // exactSize is a cube of cellSize on each axis, so the model fills one cell. autoStart
            // is false, so it stays still until startAnimation.
            val config = ModelHelper.ModelConfig(
                modelPath = modelPath,
                initialPosition = worldPosition,
                exactSize = Vector3f(cellSize, cellSize, cellSize),
                autoStart = false,
                hasBuiltInLight = false
            )
            
            modelInstance = modelHelper.loadModel(config)
            return modelInstance != null
        }
        
        fun moveToGrid(newGridPosition: Vector3f, moveDurationSeconds: Float): Boolean {
            return modelInstance?.let { model ->
                val newWorldPosition = gridToWorldPosition(newGridPosition)
                val success = modelHelper.moveModel(model, newWorldPosition, moveDurationSeconds)
                // The stored grid position changes only when moveModel accepts the move, so
                // getGridPosition keeps the last accepted target.
                if (success) {
                    currentGridPosition = newGridPosition.clone()
                }
                success
            } ?: false
        }
        
        fun startAnimation(animationName: String): Boolean {
            return modelInstance?.let { model ->
                modelHelper.startAnimation(model, animationName)
            } ?: false
        }
        
        fun stopAnimation(): Boolean {
            return modelInstance?.let { model ->
                modelHelper.stopAnimation(model)
            } ?: false
        }
        
        fun destroy() {
            modelInstance?.let { model ->
                modelHelper.removeModel(model)
                // Clearing the reference makes isAlive false and turns later moves and animation
                // calls into no-ops that return false.
                modelInstance = null
            }
        }
        
        /**
         * Scales each axis by cellSize. For example, with cellSize 32, grid (2, 5, 0) becomes
         * world (64, 160, 0).
         */
        private fun gridToWorldPosition(gridPos: Vector3f): Vector3f {
            return Vector3f(
                gridPos.x * cellSize,
                gridPos.y * cellSize,
                gridPos.z * cellSize
            )
        }
        
        /**
         * Returns a copy, so callers cannot change the piece's position through the result.
         */
        fun getGridPosition(): Vector3f = currentGridPosition.clone()
        fun isAlive(): Boolean = modelInstance != null
    }

    /**
     * 🎪 Менеджер анимированной сцены
     */
    class AnimatedSceneManager(private val modelHelper: ModelHelper) {
        /**
         * Names are not checked for uniqueness, so several entries can share one name.
         */
        private val sceneModels = mutableListOf<SceneModel>()
        
        data class SceneModel(
            val instance: ModelHelper.ModelInstance,
            val name: String,
            var isAnimating: Boolean
        )
        
        fun addSceneModel(
            name: String,
            modelPath: String,
            position: Vector3f,
            scale: Float,
            startAnimating: Boolean = true
        ): Boolean {
            val config = ModelHelper.ModelConfig(
                modelPath = modelPath,
                initialPosition = position,
                uniformScale = scale,
                autoStart = startAnimating,
                hasBuiltInLight = sceneModels.isEmpty() // Первая модель светит
            )
            
            val instance = modelHelper.loadModel(config)
            return if (instance != null) {
                sceneModels.add(SceneModel(instance, name, startAnimating))
                true
            } else {
                false
            }
        }
        
        fun removeSceneModel(name: String): Boolean {
            // find returns the first entry with this name. Any later entries with the same name
            // stay on the scene.
            val model = sceneModels.find { it.name == name }
            return if (model != null) {
                modelHelper.removeModel(model.instance)
                sceneModels.remove(model)
                true
            } else {
                false
            }
        }
        
        fun stopAllAnimations() {
            sceneModels.forEach { model ->
                if (model.isAnimating) {
                    // Only entries marked as animating are stopped, so a second call does nothing
                    // to them.
                    modelHelper.stopAnimation(model.instance)
                    model.isAnimating = false
                }
            }
        }
        
        fun startAllAnimations() {
            sceneModels.forEach { model ->
                if (!model.isAnimating) {
                    // Every restart plays "Walking", whatever animation the model played before.
                    modelHelper.startAnimation(model.instance, "Walking")
                    model.isAnimating = true
                }
            }
        }
        
        fun moveAllModels(offset: Vector3f, durationSeconds: Float) {
            sceneModels.forEach { model ->
                val currentPos = model.instance.spatial.localTranslation
                // Vector3f.add returns a new vector, so the spatial is not moved here; moveModel
                // performs the move. For example, (1, 0, 0) plus offset (0, 2, 0) targets (1, 2,
                // 0).
                val newPos = currentPos.add(offset)
                modelHelper.moveModel(model.instance, newPos, durationSeconds)
            }
        }
        
        fun clearScene() {
            sceneModels.forEach { model ->
                modelHelper.removeModel(model.instance)
            }
            // The list is cleared only after each instance has been passed to removeModel, so no
            // entry is dropped without being removed from the scene.
            sceneModels.clear()
        }
        
        fun getModelCount(): Int = sceneModels.size
        fun getModelNames(): List<String> = sceneModels.map { it.name }
    }
}
