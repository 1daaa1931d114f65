package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

/**
 * 🎯 ПРИМЕРЫ ИСПОЛЬЗОВАНИЯ УНИВЕРСАЛЬНОГО ModelHelper
 * Показывает разные способы применения одного класса в разных сценариях
 */
object ModelHelperUsageExample {
    
    /**
     * ✅ Пример 1: Загрузка модели для ячейки игрового поля
     */
    fun loadModelForCell(
        modelHelper: ModelHelper,
        modelPath: String,
        cellSize: Vector3f,
        cellPosition: Vector3f
    ): ModelHelper.ModelInstance? {
        
        // 🎮 Настраиваем под игру: точный размер, с анимацией
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = cellPosition,
            exactSize = cellSize, // Ровно под размер ячейки
            autoStart = true,
            uniformScale = null, // Не применяем масштабирование
            hasBuiltInLight = false
        )
        
        // exactSize matches the cell and uniformScale is passed as null explicitly, so only one
        // sizing option is set. The model starts animating on load.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ✅ Пример 2: Загрузка модели для фоновой сцены
     */
    fun loadBackgroundModel(
        modelHelper: ModelHelper,
        modelPath: String
    ): ModelHelper.ModelInstance? {
        
        // 🌄 Размещаем в фоновой сцене: специальная анимация
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = Vector3f(2f, 0f, -5f),
            exactSize = null, // Без точного размера
            autoStart = true,
            uniformScale = 0.5f, // Уменьшаем на 50%
            hasBuiltInLight = true, // Фоновые модели обычно светятся
            animationName = "Walking" // Запускаем анимацию по имени
        )
        
        // The position (2, 0, -5) is fixed, so every call places its model at the same spot. Scale
        // is halved with 0.5, and Walking is the animation named.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ✅ Пример 3: Загрузка модели для игровой фигуры
     */
    fun loadGamePieceModel(
        modelHelper: ModelHelper,
        modelPath: String,
        piecePosition: Vector3f,
        pieceSize: Float
    ): ModelHelper.ModelInstance? {
        
        // 🎯 Для игровых фигур: квадратный размер, без встроенного света
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = piecePosition,
            exactSize = Vector3f(pieceSize, pieceSize, pieceSize), // Квадратный размер
            autoStart = false, // Анимацию запускаем позже по условию
            hasBuiltInLight = false // Используем общее освещение игры
        )
        
        // autoStart is false, so nothing plays until the caller starts an animation, for example
        // through startAnimation. The size is a cube with pieceSize on each side.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ✅ Пример 4: Загрузка модели для UI элемента
     */
    fun loadUIElementModel(
        modelHelper: ModelHelper,
        modelPath: String,
        uiPosition: Vector3f,
        animationName: String
    ): ModelHelper.ModelInstance? {
        
        // 🎮 Для UI элементов: фиксированный масштаб, анимация по выбору
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = uiPosition,
            uniformScale = 0.3f, // Фиксированный масштаб для UI
            animationName = animationName,
            autoStart = true,
            hasBuiltInLight = false // UI обычно имеет свое освещение
        )
        
        // Here the animation to play comes from the caller. Scale is fixed at 0.3 whatever the
        // element's size, and no built-in light is used.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ✅ Пример 5: Динамическое изменение размера
     */
    fun resizeModelForNewCell(
        modelHelper: ModelHelper,
        modelInstance: ModelHelper.ModelInstance,
        newCellSize: Vector3f,
        newPosition: Vector3f
    ) {
        // 🔄 Обновляем размер под новую ячейку
        modelHelper.updateExactSize(modelInstance, newCellSize)
        
        // 🔄 Перемещаем в новую позицию
        modelHelper.updatePosition(modelInstance, newPosition)
    }
    
    /**
     * ✅ Пример 6: Анимационное управление
     */
    fun switchModelAnimation(
        modelHelper: ModelHelper,
        modelInstance: ModelHelper.ModelInstance,
        animationName: String
    ): Boolean {
        // ✨ Переключаем анимацию по имени
        return modelHelper.startAnimation(modelInstance, animationName)
    }
}
