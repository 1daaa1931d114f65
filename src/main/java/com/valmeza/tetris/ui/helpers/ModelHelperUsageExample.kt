package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

/**
 * üéØ –ü–†–ò–ú–ï–†–´ –ò–°–ü–û–õ–¨–ó–û–í–ê–ù–ò–Ø –£–ù–ò–í–ï–†–°–ê–õ–¨–ù–û–ì–û ModelHelper
 * –ü–æ–∫–∞–∑—ã–≤–∞–µ—Ç —Ä–∞–∑–Ω—ã–µ —Å–ø–æ—Å–æ–±—ã –ø—Ä–∏–º–µ–Ω–µ–Ω–∏—è –æ–¥–Ω–æ–≥–æ –∫–ª–∞—Å—Å–∞ –≤ —Ä–∞–∑–Ω—ã—Ö —Å—Ü–µ–Ω–∞—Ä–∏—è—Ö
 */
object ModelHelperUsageExample {
    
    /**
     * ‚úÖ –ü—Ä–∏–º–µ—Ä 1: –ó–∞–≥—Ä—É–∑–∫–∞ –º–æ–¥–µ–ª–∏ –¥–ª—è —è—á–µ–π–∫–∏ –∏–≥—Ä–æ–≤–æ–≥–æ –ø–æ–ª—è
     */
    fun loadModelForCell(
        modelHelper: ModelHelper,
        modelPath: String,
        cellSize: Vector3f,
        cellPosition: Vector3f
    ): ModelHelper.ModelInstance? {
        
        // üéÆ –ù–∞—Å—Ç—Ä–∞–∏–≤–∞–µ–º –ø–æ–¥ –∏–≥—Ä—É: —Ç–æ—á–Ω—ã–π —Ä–∞–∑–º–µ—Ä, —Å –∞–Ω–∏–º–∞—Ü–∏–µ–π
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = cellPosition,
            exactSize = cellSize, // –†–æ–≤–Ω–æ –ø–æ–¥ —Ä–∞–∑–º–µ—Ä —è—á–µ–π–∫–∏
            autoStart = true,
            uniformScale = null, // –ù–µ –ø—Ä–∏–º–µ–Ω—è–µ–º –º–∞—Å—à—Ç–∞–±–∏—Ä–æ–≤–∞–Ω–∏–µ
            hasBuiltInLight = false
        )
        
        // exactSize matches the cell and uniformScale is passed as null explicitly, so only one
        // sizing option is set. The model starts animating on load.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ‚úÖ –ü—Ä–∏–º–µ—Ä 2: –ó–∞–≥—Ä—É–∑–∫–∞ –º–æ–¥–µ–ª–∏ –¥–ª—è —Ñ–æ–Ω–æ–≤–æ–π —Å—Ü–µ–Ω—ã
     */
    fun loadBackgroundModel(
        modelHelper: ModelHelper,
        modelPath: String
    ): ModelHelper.ModelInstance? {
        
        // üåÑ –†–∞–∑–º–µ—â–∞–µ–º –≤ —Ñ–æ–Ω–æ–≤–æ–π —Å—Ü–µ–Ω–µ: —Å–ø–µ—Ü–∏–∞–ª—å–Ω–∞—è –∞–Ω–∏–º–∞—Ü–∏—è
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = Vector3f(2f, 0f, -5f),
            exactSize = null, // –ë–µ–∑ —Ç–æ—á–Ω–æ–≥–æ —Ä–∞–∑–º–µ—Ä–∞
            autoStart = true,
            uniformScale = 0.5f, // –£–º–µ–Ω—å—à–∞–µ–º –Ω–∞ 50%
            hasBuiltInLight = true, // –§–æ–Ω–æ–≤—ã–µ –º–æ–¥–µ–ª–∏ –æ–±—ã—á–Ω–æ —Å–≤–µ—Ç—è—Ç—Å—è
            animationName = "Walking" // –ó–∞–ø—É—Å–∫–∞–µ–º –∞–Ω–∏–º–∞—Ü–∏—é –ø–æ –∏–º–µ–Ω–∏
        )
        
        // The position (2, 0, -5) is fixed, so every call places its model at the same spot. Scale
        // is halved with 0.5, and Walking is the animation named.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ‚úÖ –ü—Ä–∏–º–µ—Ä 3: –ó–∞–≥—Ä—É–∑–∫–∞ –º–æ–¥–µ–ª–∏ –¥–ª—è –∏–≥—Ä–æ–≤–æ–π —Ñ–∏–≥—É—Ä—ã
     */
    fun loadGamePieceModel(
        modelHelper: ModelHelper,
        modelPath: String,
        piecePosition: Vector3f,
        pieceSize: Float
    ): ModelHelper.ModelInstance? {
        
        // üéØ –î–ª—è –∏–≥—Ä–æ–≤—ã—Ö —Ñ–∏–≥—É—Ä: –∫–≤–∞–¥—Ä–∞—Ç–Ω—ã–π —Ä–∞–∑–º–µ—Ä, –±–µ–∑ –≤—Å—Ç—Ä–æ–µ–Ω–Ω–æ–≥–æ —Å–≤–µ—Ç–∞
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = piecePosition,
            exactSize = Vector3f(pieceSize, pieceSize, pieceSize), // –ö–≤–∞–¥—Ä–∞—Ç–Ω—ã–π —Ä–∞–∑–º–µ—Ä
            autoStart = false, // –ê–Ω–∏–º–∞—Ü–∏—é –∑–∞–ø—É—Å–∫–∞–µ–º –ø–æ–∑–∂–µ –ø–æ —É—Å–ª–æ–≤–∏—é
            hasBuiltInLight = false // –ò—Å–ø–æ–ª—å–∑—É–µ–º –æ–±—â–µ–µ –æ—Å–≤–µ—â–µ–Ω–∏–µ –∏–≥—Ä—ã
        )
        
        // autoStart is false, so nothing plays until the caller starts an animation, for example
        // through startAnimation. The size is a cube with pieceSize on each side.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ‚úÖ –ü—Ä–∏–º–µ—Ä 4: –ó–∞–≥—Ä—É–∑–∫–∞ –º–æ–¥–µ–ª–∏ –¥–ª—è UI —ç–ª–µ–º–µ–Ω—Ç–∞
     */
    fun loadUIElementModel(
        modelHelper: ModelHelper,
        modelPath: String,
        uiPosition: Vector3f,
        animationName: String
    ): ModelHelper.ModelInstance? {
        
        // üéÆ –î–ª—è UI —ç–ª–µ–º–µ–Ω—Ç–æ–≤: —Ñ–∏–∫—Å–∏—Ä–æ–≤–∞–Ω–Ω—ã–π –º–∞—Å—à—Ç–∞–±, –∞–Ω–∏–º–∞—Ü–∏—è –ø–æ –≤—ã–±–æ—Ä—É
        val config = ModelHelper.ModelConfig(
            modelPath = modelPath,
            initialPosition = uiPosition,
            uniformScale = 0.3f, // –§–∏–∫—Å–∏—Ä–æ–≤–∞–Ω–Ω—ã–π –º–∞—Å—à—Ç–∞–± –¥–ª—è UI
            animationName = animationName,
            autoStart = true,
            hasBuiltInLight = false // UI –æ–±—ã—á–Ω–æ –∏–º–µ–µ—Ç —Å–≤–æ–µ –æ—Å–≤–µ—â–µ–Ω–∏–µ
        )
        
        // Here the animation to play comes from the caller. Scale is fixed at 0.3 whatever the
        // element's size, and no built-in light is used.
        return modelHelper.loadModel(config)
    }
    
    /**
     * ‚úÖ –ü—Ä–∏–º–µ—Ä 5: –î–∏–Ω–∞–º–∏—á–µ—Å–∫–æ–µ –∏–∑–º–µ–Ω–µ–Ω–∏–µ —Ä–∞–∑–º–µ—Ä–∞
     */
    fun resizeModelForNewCell(
        modelHelper: ModelHelper,
        modelInstance: ModelHelper.ModelInstance,
        newCellSize: Vector3f,
        newPosition: Vector3f
    ) {
        // üîÑ –û–±–Ω–æ–≤–ª—è–µ–º —Ä–∞–∑–º–µ—Ä –ø–æ–¥ –Ω–æ–≤—É—é —è—á–µ–π–∫—É
        modelHelper.updateExactSize(modelInstance, newCellSize)
        
        // üîÑ –ü–µ—Ä–µ–º–µ—â–∞–µ–º –≤ –Ω–æ–≤—É—é –ø–æ–∑–∏—Ü–∏—é
        modelHelper.updatePosition(modelInstance, newPosition)
    }
    
    /**
     * ‚úÖ –ü—Ä–∏–º–µ—Ä 6: –ê–Ω–∏–º–∞—Ü–∏–æ–Ω–Ω–æ–µ —É–ø—Ä–∞–≤–ª–µ–Ω–∏–µ
     */
    fun switchModelAnimation(
        modelHelper: ModelHelper,
        modelInstance: ModelHelper.ModelInstance,
        animationName: String
    ): Boolean {
        // ‚ú® –ü–µ—Ä–µ–∫–ª—é—á–∞–µ–º –∞–Ω–∏–º–∞—Ü–∏—é –ø–æ –∏–º–µ–Ω–∏
        return modelHelper.startAnimation(modelInstance, animationName)
    }
}
