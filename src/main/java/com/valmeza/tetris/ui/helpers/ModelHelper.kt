package com.valmeza.tetris.ui.helpers

import com.jme3.anim.AnimComposer
import com.jme3.animation.AnimControl
import com.jme3.animation.LoopMode
import com.jme3.asset.AssetManager
import com.jme3.light.AmbientLight
import com.jme3.light.DirectionalLight
import com.jme3.math.ColorRGBA
import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.renderer.RenderManager
import com.jme3.renderer.ViewPort
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.scene.control.AbstractControl
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Helper class for loading and managing 3D models in jMonkeyEngine
 * with support for animations and positioning
 */
class ModelHelper(
    private val assetManager: AssetManager,
    private val rootNode: Node
) {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(ModelHelper::class.java)
    }

    /**
     * Configuration for loading a model
     */
    data class ModelConfig(
        val path: String,
        val position: Vector3f = Vector3f.ZERO,
        val exactSize: Vector3f? = null, // If null, uses uniform scale
        val uniformScale: Float? = null, // Used when exactSize is null
        val autoStartAnimation: Boolean = true,
        val preferredAnimation: String? = null, // If null, uses first animation
        val addLighting: Boolean = true
    )

    /**
     * Represents a loaded model with its components
     */
    data class ModelInstance(
        val spatial: Spatial,
        val animComposer: AnimComposer?,
        val animControl: AnimControl?,
        val path: String
    )

    /**
     * This tracks only models loaded through this helper. The remove methods detach just these,
     * and the lights stay on rootNode.
     */
    private val loadedModels = mutableListOf<ModelInstance>()
    private var lightsAdded = false

    /**
     * Load a model with the given configuration
     */
    fun loadModel(config: ModelConfig): ModelInstance? {
        try {
            log.info("Loading model: ${config.path}")
            
            val model = assetManager.loadModel(config.path)
            
            // Position the model
            model.localTranslation = config.position
            
            // Scale the model (exactSize takes precedence over uniformScale)
            if (config.exactSize != null) {
                setExactSize(model, config.exactSize)
            } else if (config.uniformScale != null) {
                model.setLocalScale(config.uniformScale)
            }

            // Find and handle animation controls
            val (animComposer, animControl) = findAnimationControls(model)
            handleAnimations(animComposer, animControl, config)
            
            // Add model to scene graph
            rootNode.attachChild(model)
            
            // Add lighting if requested and not already added
            if (config.addLighting && !lightsAdded) {
                addLighting()
                lightsAdded = true
            }
            
            val modelInstance = ModelInstance(model, animComposer, animControl, config.path)
            loadedModels.add(modelInstance)
            
            log.info("Successfully loaded and displayed model: ${config.path}")
            return modelInstance
            
        } catch (e: Exception) {
            log.error("Failed to load model: ${config.path}", e)
            // Any failure while loading, scaling or attaching yields null instead of an exception,
            // so callers must null-check.
            return null
        }
    }

    /**
     * Set exact size by calculating scale factors based on bounding box
     */
    private fun setExactSize(model: Spatial, exactSize: Vector3f) {
        // The bound is refreshed first so the measurement reflects the spatial's current geometry
        // before the ratio is taken.
        model.updateModelBound()
        val boundingBox = model.worldBound
        
        // Extents are half-widths, so the full size is twice each extent. For example, xExtent 0.5
        // gives width 1, and a target of 2 gives scaleX 2.
        if (boundingBox is com.jme3.bounding.BoundingBox) {
            // Get the current model dimensions
            val xExtent = boundingBox.xExtent
            val yExtent = boundingBox.yExtent  
            val zExtent = boundingBox.zExtent
            
            val currentSize = Vector3f(xExtent * 2, yExtent * 2, zExtent * 2)
            
            log.info("Current model dimensions: $currentSize")
            
            // Calculate scale factors (avoid division by zero)
            val scaleX = if (currentSize.x > 0) exactSize.x / currentSize.x else 1f
            val scaleY = if (currentSize.y > 0) exactSize.y / currentSize.y else 1f
            val scaleZ = if (currentSize.z > 0) exactSize.z / currentSize.z else 1f
            
            log.info("Scale factors: ($scaleX, $scaleY, $scaleZ)")
            
            // Apply the scale on top of the current one, which the measured size already includes
            model.setLocalScale(model.localScale.mult(Vector3f(scaleX, scaleY, scaleZ)))
            
            log.info("Scaled model to exact size - Current: $currentSize, Target: $exactSize, Scale: ($scaleX, $scaleY, $scaleZ)")
        } else {
            // Other bound shapes, such as a sphere, have no per-axis extents, so the scale falls
            // back to 1 on every axis.
            log.warn("Could not determine model bounds for exact sizing, using uniform scale of 1.0")
            model.setLocalScale(1f)
        }
    }

    /**
     * Find animation controls in the model hierarchy
     */
    private fun findAnimationControls(spatial: Spatial, depth: Int = 0): Pair<AnimComposer?, AnimControl?> {
        // The search is depth-first and stops at the first spatial carrying either control, so
        // controls deeper or later in the tree are ignored.
        val indent = "  ".repeat(depth)
        log.info("${indent}Checking spatial: ${spatial.name} (${spatial::class.simpleName})")
        
        // Check for AnimComposer control (new animation system)
        val animComposer = spatial.getControl(AnimComposer::class.java)
        
        // Check for AnimControl (legacy animation system)
        val animControl = spatial.getControl(AnimControl::class.java)
        
        // If one spatial carries both controls, AnimComposer wins and the legacy control is
        // dropped. At most one side of the pair is ever non-null.
        if (animComposer != null) {
            log.info("${indent}Found AnimComposer control on '${spatial.name}'")
            return Pair(animComposer, null)
        }
        
        if (animControl != null) {
            log.info("${indent}Found legacy AnimControl on '${spatial.name}'")
            return Pair(null, animControl)
        }
        
        // Search in children if this is a Node
        if (spatial is Node) {
            for (child in spatial.children) {
                val result = findAnimationControls(child, depth + 1)
                if (result.first != null || result.second != null) {
                    return result
                }
            }
        }
        
        return Pair(null, null)
    }

    /**
     * Handle animation setup and auto-start
     */
    private fun handleAnimations(
        animComposer: AnimComposer?,
        animControl: AnimControl?, 
        config: ModelConfig
    ) {
        if (animComposer != null) {
            val animationNames = animComposer.animClipsNames
            log.info("Available animations in ${config.path}: ${animationNames.joinToString(", ")}")
            
            // Log details about each animation
            for (animName in animationNames) {
                val clip = animComposer.getAnimClip(animName)
                if (clip != null) {
                    log.info("Animation '$animName': duration = ${clip.length}s")
                }
            }
            
            if (config.autoStartAnimation && animationNames.isNotEmpty()) {
                // A preferred name that is not among the clips is silently ignored, and the first
                // clip plays instead.
                val animationToStart = config.preferredAnimation?.takeIf { it in animationNames } 
                    ?: animationNames.first()
                
                log.info("Starting animation: $animationToStart")
                animComposer.setCurrentAction(animationToStart)
            } else if (animationNames.isEmpty()) {
                log.info("No animations found in the model")
            }
        } else if (animControl != null) {
            val animationNames = animControl.animationNames
            log.info("Available animations in ${config.path}: ${animationNames.joinToString(", ")}")
            
            // Log details about each animation
            for (animName in animationNames) {
                val animation = animControl.getAnim(animName)
                log.info("Animation '$animName': duration = ${animation.length}s")
            }
            
            if (config.autoStartAnimation && animationNames.isNotEmpty()) {
                val animationToStart = config.preferredAnimation?.takeIf { it in animationNames }
                    ?: animationNames.first()
                
                log.info("Starting legacy animation: $animationToStart")
                // startAnimation replaces this channel with its own.
                val channel = animControl.createChannel()
                channel.setAnim(animationToStart)
                channel.loopMode = LoopMode.Loop
            }
        } else {
            log.info("No animation controls found in model hierarchy")
        }
    }

    /**
     * Add lighting to the scene
     */
    private fun addLighting() {
        // Add ambient light for overall illumination
        val ambientLight = AmbientLight()
        ambientLight.color = ColorRGBA(0.3f, 0.3f, 0.3f, 1.0f) // Soft white ambient light
        rootNode.addLight(ambientLight)

        // Add directional light to simulate sunlight
        val directionalLight = DirectionalLight()
        // Normalizing gives about -0.577 on each axis.
        directionalLight.direction = Vector3f(-1f, -1f, -1f).normalizeLocal() // Light coming from top-front-right
        directionalLight.color = ColorRGBA(1.0f, 1.0f, 1.0f, 1.0f) // Bright white light
        rootNode.addLight(directionalLight)

        log.info("Added lighting to scene")
    }

    /**
     * Start specific animation on a model
     */
    fun startAnimation(modelInstance: ModelInstance, animationName: String): Boolean {
        if (modelInstance.animComposer != null) {
            val animationNames = modelInstance.animComposer.animClipsNames
            if (animationName in animationNames) {
                log.info("Starting animation '$animationName' on model ${modelInstance.path}")
                modelInstance.animComposer.setCurrentAction(animationName)
                return true
            } else {
                log.warn("Animation '$animationName' not found in model ${modelInstance.path}")
                return false
            }
        } else if (modelInstance.animControl != null) {
            val animationNames = modelInstance.animControl.animationNames
            if (animationName in animationNames) {
                log.info("Starting legacy animation '$animationName' on model ${modelInstance.path}")
                // The new channel replaces the earlier ones, so only this animation plays.
                modelInstance.animControl.clearChannels()
                val channel = modelInstance.animControl.createChannel()
                channel.setAnim(animationName)
                channel.loopMode = LoopMode.Loop
                return true
            } else {
                log.warn("Animation '$animationName' not found in model ${modelInstance.path}")
                return false
            }
        }
        
        log.warn("No animation controls found for model ${modelInstance.path}")
        return false
    }

    /**
     * Stop all animations on a model
     */
    fun stopAnimation(modelInstance: ModelInstance): Boolean {
        return if (modelInstance.animComposer != null) {
            log.info("Stopping animation on model ${modelInstance.path}")
            try {
                // Get the current action
                val currentAction = modelInstance.animComposer.currentAction
                if (currentAction != null) {
                    // Try to stop the animation by setting speed to 0 or resetting
                    currentAction.speed = 0.0
                    log.info("Stopped animation by setting speed to 0")
                } else {
                    log.info("No current animation to stop")
                }
                true
            } catch (e: Exception) {
                log.warn("Could not stop animation cleanly, trying alternative approach: ${e.message}")
                // Alternative: try to reset the animator
                try {
                    // This fallback runs only if setting the speed threw.
                    modelInstance.animComposer.reset()
                    true
                } catch (e2: Exception) {
                    log.error("Failed to stop animation: ${e2.message}")
                    false
                }
            }
        } else if (modelInstance.animControl != null) {
            log.info("Stopping legacy animation on model ${modelInstance.path}")
            // Resetting with true clears each channel's animation. The channels themselves remain
            // on the control.
            for (i in 0 until modelInstance.animControl.numChannels) {
                val channel = modelInstance.animControl.getChannel(i)
                channel?.reset(true)
            }
            true
        } else {
            log.warn("No animation controls found for model ${modelInstance.path}")
            false
        }
    }

    /**
     * Move a model smoothly from current position to target position over specified duration
     */
    fun moveModel(modelInstance: ModelInstance, targetPosition: Vector3f, durationSeconds: Float): Boolean {
        return try {
            // The clone keeps a fixed start point, since the spatial's translation changes on
            // every frame while the movement runs.
            val currentPosition = modelInstance.spatial.localTranslation.clone()
            
            // Remove any existing movement control
            val existingControl = modelInstance.spatial.getControl(ModelMovementControl::class.java)
            // Only one movement runs at a time. A new call cancels the old one, and the new
            // movement starts from wherever the model was left.
            if (existingControl != null) {
                modelInstance.spatial.removeControl(existingControl)
            }
            
            // Add new movement control
            val movementControl = ModelMovementControl(
                startPosition = currentPosition,
                endPosition = targetPosition,
                duration = durationSeconds
            )
            modelInstance.spatial.addControl(movementControl)
            
            log.info("Started smooth movement of model ${modelInstance.path} from $currentPosition to $targetPosition over ${durationSeconds}s")
            true
        } catch (e: Exception) {
            log.error("Failed to start smooth movement for model ${modelInstance.path}", e)
            false
        }
    }

    /**
     * Remove a model from the scene
     */
    fun removeModel(modelInstance: ModelInstance) {
        rootNode.detachChild(modelInstance.spatial)
        loadedModels.remove(modelInstance)
        log.info("Removed model: ${modelInstance.path}")
    }

    /**
     * Remove all loaded models
     */
    fun removeAllModels() {
        // The helper's lights and the lightsAdded flag are untouched, so loading again adds no new
        // lights.
        loadedModels.forEach { rootNode.detachChild(it.spatial) }
        loadedModels.clear()
        log.info("Removed all models")
    }

    /**
     * Get all currently loaded models
     */
    fun getLoadedModels(): List<ModelInstance> = loadedModels.toList()

    /**
     * Update model position
     */
    fun updatePosition(modelInstance: ModelInstance, position: Vector3f) {
        modelInstance.spatial.localTranslation = position
        log.info("Updated position of model ${modelInstance.path} to $position")
    }

    /**
     * Update model scale
     */
    fun updateScale(modelInstance: ModelInstance, scale: Float) {
        // A uniform scale overwrites any per-axis scale set by an exact size.
        modelInstance.spatial.setLocalScale(scale)
        log.info("Updated scale of model ${modelInstance.path} to $scale")
    }

    /**
     * Update model to exact size
     */
    fun updateExactSize(modelInstance: ModelInstance, exactSize: Vector3f) {
        // The bound measured here already includes the spatial's current scale. The ratio is taken
        // against the size as it is shown now.
        setExactSize(modelInstance.spatial, exactSize)
        log.info("Updated exact size of model ${modelInstance.path} to $exactSize")
    }
    
    /**
     * Control for smooth model movement between two positions
     */
    private class ModelMovementControl(
        private val startPosition: Vector3f,
        private val endPosition: Vector3f,
        private val duration: Float
    ) : AbstractControl() {
        
        private var elapsedTime = 0f
        private var isComplete = false
        
        /**
         * When the target is reached, the control removes itself. The flag stops any further
         * update from moving the model after that.
         */
        override fun controlUpdate(tpf: Float) {
            if (isComplete) return
            
            // With duration 0 and a positive tpf, the ratio becomes infinity, is clamped to 1, and
            // the move finishes on the first frame.
            elapsedTime += tpf
            
            // Calculate interpolation factor (0.0 to 1.0)
            val progress = FastMath.clamp(elapsedTime / duration, 0f, 1f)
            
            // Use smooth step interpolation for natural-looking movement
            val smoothProgress = smoothStep(progress)
            
            // Interpolate between start and end positions without altering the start position
            val currentPosition = Vector3f().interpolateLocal(startPosition, endPosition, smoothProgress)
            // A fresh vector is built each frame, so startPosition and endPosition are never
            // modified.
            spatial.localTranslation = currentPosition
            
            // Mark as complete when finished
            if (progress >= 1f) {
                isComplete = true
                
                // Remove this control when movement is complete
                spatial.removeControl(this)
            }
        }
        
        override fun controlRender(rm: RenderManager, vp: ViewPort) {
            // Not needed for movement control
        }
        
        /**
         * Smooth step function for natural easing
         * Creates a smooth ease-in-out curve
         */
        private fun smoothStep(t: Float): Float {
            // This is the cubic 3t² − 2t³. It maps 0 to 0 and 1 to 1 with zero slope at both ends,
            // and gives 0.5 at t 0.5 and 0.15625 at t 0.25.
            return t * t * (3f - 2f * t)
        }
        
        override fun clone(): Any {
            return super.clone()
        }
    }
}
