package com.valmeza.tetris.ui.helpers

import com.jme3.math.Vector3f
import org.slf4j.LoggerFactory

/**
 * Demonstration class showing how to use ModelHelper features in a game context.
 */
class ModelHelperDemonstration(
    private val modelHelper: ModelHelper,
    private val executeOnMainThread: (Runnable) -> Unit
) {
    
    companion object {
        private val log = LoggerFactory.getLogger(ModelHelperDemonstration::class.java)
    }
    
    /**
     * Demonstrates ModelHelper features in sequence:
     * 1. Stop animation
     * 2. Move model
     * 3. Start animation
     * 4. Move model again
     * 5. Remove model
     * 6. Load model
     */
    fun demonstrateModelFeatures(modelInstance: ModelHelper.ModelInstance) {
        log.info("Starting ModelHelper feature demonstration")
        
        // All six threads start together, so each sleep is an offset from this moment, not a gap
        // after the previous step. Steps run at 3, 5, 8, 12, 16 and 18 seconds.
        executeOnMainThread(Runnable {
            // Step 1: Wait a bit, then stop the current animation
            Thread {
                Thread.sleep(3000) // Let the current animation play for 3 seconds
                // The sleeping worker is not the main thread, so model changes are posted back
                // through executeOnMainThread.
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Stopping animation ===")
                    modelHelper.stopAnimation(modelInstance)
                })
            }.start()
            
            // Step 2: Move model after 5 seconds
            Thread {
                Thread.sleep(5000) // Wait for animation to stop
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Moving model smoothly ===")
                    val newPosition = Vector3f(200f, 600f, 5f)
                    // This 2.5 s move starts at 5 s and should end at 7.5 s, before the Running
                    // animation starts at 8 s.
                    modelHelper.moveModel(modelInstance, newPosition, 2.5f)
                })
            }.start()
            
            // Step 3: Start running animation after movement completes
            Thread {
                Thread.sleep(8000) // Wait for movement to complete
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Starting Running animation ===")
                    modelHelper.startAnimation(modelInstance, "Running")
                })
            }.start()
            
            // Step 4: Move to third position
            Thread {
                Thread.sleep(12000) // Let running animation play
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Moving model to third position ===")
                    val thirdPosition = Vector3f(400f, 200f, 5f)
                    // This 3 s move starts at 12 s and should end at 15 s, before removal at 16 s.
                    modelHelper.moveModel(modelInstance, thirdPosition, 3.0f)
                })
            }.start()
            
            // Step 5: Remove model after final movement
            Thread {
                Thread.sleep(16000) // Wait for movement
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Removing model ===")
                    modelHelper.removeModel(modelInstance)
                })
            }.start()
            
            // Step 6: Load a model again after removal
            Thread {
                Thread.sleep(18000) // Wait a bit after removal
                executeOnMainThread(Runnable {
                    log.info("=== DEMO: Adding model back ===")
                    val newModelConfig = ModelHelper.ModelConfig(
                        modelPath = "models/bug.glb",
                        position = Vector3f(300f, 300f, 5f),
                        scale = 200f,
                        loopAnimations = true,
                        initialAnimation = "Walking"
                    )
                    // Loads a new instance from config. The instance passed in was removed at 16 s
                    // and is not reused.
                    modelHelper.loadModel(newModelConfig)
                    log.info("=== DEMO: ModelHelper feature demonstration complete ===")
                })
            }.start()
        })
    }
}
