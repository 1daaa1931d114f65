package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f

/**
 * Quick utilities for common model operations
 */
object QuickModelOperations {

    /**
     * Loads a model, moves it, and then removes it
     */
    fun loadMoveRemove(
        modelHelper: ModelHelper,
        modelPath: String,
        startPos: Vector3f,
        endPos: Vector3f,
        moveDuration: Float,
        totalDisplayTime: Float
    ) {
        // The model is loaded at startPos; if loadModel returns null, nothing is moved or removed.
        val config = ModelHelper.ModelConfig(modelPath, startPos, null, 150f, true)

        modelHelper.loadModel(config)?.let { model ->
            // Start moving after a short delay
            Thread {
                // The move always starts 1 s after loading, whatever moveDuration is.
                Thread.sleep(1000)
                modelHelper.moveModel(model, endPos, moveDuration)
            }.start()

            // Remove after total display time
            Thread {
                // Removal is timed from load, not from the move's end: with totalDisplayTime 3 and
                // moveDuration 2.5, removal comes at 3 s and the move would end at 3.5 s.
                Thread.sleep((totalDisplayTime * 1000).toLong())
                modelHelper.removeModel(model)
            }.start()
        }
    }

    /**
     * Creates a bouncing model that moves back and forth
     */
    fun createBouncingModel(
        modelHelper: ModelHelper,
        modelPath: String,
        centerPos: Vector3f,
        bounceDistance: Float,
        bounceSpeed: Float
    ) {
        val config = ModelHelper.ModelConfig(modelPath, centerPos, null, 100f, true)

        modelHelper.loadModel(config)?.let { model ->
            Thread {
                var bounceRight = true
                // The bouncing ends once the model is removed from the helper.
                while (model in modelHelper.getLoadedModels()) {
                    // Waiting bounceSpeed seconds before each move of the same duration lets one
                    // move finish before the next starts.
                    Thread.sleep((bounceSpeed * 1000).toLong())

                    // Each target is centerPos ± bounceDistance on x; the first move goes right.
                    val targetPos = if (bounceRight) {
                        Vector3f(centerPos.x + bounceDistance, centerPos.y, centerPos.z)
                    } else {
                        Vector3f(centerPos.x - bounceDistance, centerPos.y, centerPos.z)
                    }

                    modelHelper.moveModel(model, targetPos, bounceSpeed)
                    bounceRight = !bounceRight
                }
            }.apply { isDaemon = true }.start()
        }
    }
}
