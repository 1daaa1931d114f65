package com.valmeza.tetris.logic

import com.valmeza.tetris.logic.dto.FlyingCell
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.ui.MaterialStore
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.shape.Quad
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Manages flying cells effects.
 * Handles creation, physics, and cleanup of flying cell geometries.
 */
class FlyingCellsManager(
    private val sceneNode: Node,
    private val materialStore: MaterialStore
) {
    companion object {
        val log: Logger = LoggerFactory.getLogger(FlyingCellsManager::class.java)
    }

    /**
     * Lock order is flyingCells then pendingDetachments, as in updateFlyingCells; never take them
     * in reverse.
     */
    private val flyingCells = mutableListOf<FlyingCell>()
    private val maxFlyingCellLifetime = 3.0f // Seconds
    private val gravity = Vector3f(0f, -9.8f, 0f) // Gravity acceleration
    
    // Pending scene graph operations, guarded by synchronized blocks
    private val pendingAttachments = mutableListOf<Geometry>()
    private val pendingDetachments = mutableListOf<Geometry>()

    /**
     * Create a single flying cell at the given grid position.
     */
    fun createFlyingCell(x: Int, y: Int, figureType: FigureType, fadeFactor: Float) {
        // A 0.9 quad offset by 0.05 leaves an even 0.05 margin on each side of the unit cell.
        val cellQuad = Quad(0.9f, 0.9f) // Slightly smaller to fit within grid cell
        val cellGeom = Geometry("flying_cell_${x}_${y}_${System.currentTimeMillis()}", cellQuad)
        
        // Get same material that was used for the cell
        cellGeom.setMaterial(
            if (fadeFactor > 0f) {
                materialStore.getFadedMaterial(figureType, fadeFactor)
            } else {
                materialStore.getMaterial(figureType)
            }
        )
        
        val cellPosition = Vector3f(x.toFloat() + 0.05f, y.toFloat() + 0.05f, 0f)
        cellGeom.setLocalTranslation(cellPosition)
        
        // Calculate initial velocity with controlled direction
        val angle = (Random.nextFloat() * 90f) - 135f // -135° to -45° spread
        val speed = 2f + Random.nextFloat() * 3f // 2 to 5 units/sec
        val vx = cos(Math.toRadians(angle.toDouble())).toFloat() * speed
        val vy = sin(Math.toRadians(angle.toDouble())).toFloat() * speed
        
        val velocity = Vector3f(vx, vy, 0f)
        
        // Position is a clone, so physics updates change this vector and never cellPosition.
        val flyingCell = FlyingCell(
            position = cellPosition.clone(),
            velocity = velocity,
            geometry = cellGeom
        )
        
        // Add to pending attachments for main thread processing
        synchronized(pendingAttachments) {
            pendingAttachments.add(cellGeom)
        }
        
        synchronized(flyingCells) {
            flyingCells.add(flyingCell)
        }
        
        log.debug("Created flying cell at ({}, {}) with velocity ({}, {})", x, y, vx, vy)
    }

    /**
     * Create 4 mini flying cells when cell is completely broken.
     * Each mini cell is 45% of the original size.
     */
    fun createMiniFlyingCells(x: Int, y: Int, figureType: FigureType, fadeFactor: Float) {
        val miniSize = 0.45f // 45% of original cell size (from 100% to 45%)
        val spacing = 0.05f // Padding inside the original cell
        
        // Create 4 mini cells in 2x2 grid pattern within the original cell space
        for (row in 0..1) {
            for (col in 0..1) {
                // Offsets are 0 or 0.45. The 0.405 quads at col 1 start at x + 0.5225 and end at
                // about x + 0.9275, inside the cell.
                val offsetX = col * miniSize
                val offsetY = row * miniSize
                
                // Create mini cell geometry with proper size (45% of 0.9f cell)
                val cellQuad = Quad(miniSize * 0.9f, miniSize * 0.9f)
                val cellGeom = Geometry("mini_cell_${x}_${y}_${col}_${row}_${System.currentTimeMillis()}", cellQuad)
                
                cellGeom.setMaterial(
                    if (fadeFactor > 0f) {
                        materialStore.getFadedMaterial(figureType, fadeFactor)
                    } else {
                        materialStore.getMaterial(figureType)
                    }
                )
                
                // Position each mini cell with spacing within original cell bounds
                val cellPosition = Vector3f(
                    x + spacing + offsetX + miniSize * 0.05f,
                    y + spacing + offsetY + miniSize * 0.05f,
                    0f
                )
                cellGeom.setLocalTranslation(cellPosition)
                
                // Calculate initial velocity with controlled direction for each mini cell
                val angle = (Random.nextFloat() * 120f) - 150f // -150° to -30° spread
                
                val speed = 2f + Random.nextFloat() * 4f // 2 to 6 units/sec (slightly faster)
                val vx = cos(Math.toRadians(angle.toDouble())).toFloat() * speed
                val vy = sin(Math.toRadians(angle.toDouble())).toFloat() * speed
                
                val velocity = Vector3f(vx, vy, 0f)
                
                val flyingCell = FlyingCell(
                    position = cellPosition.clone(),
                    velocity = velocity,
                    geometry = cellGeom
                )
                
                // Add to pending attachments for main thread processing
                synchronized(pendingAttachments) {
                    pendingAttachments.add(cellGeom)
                }
                
                synchronized(flyingCells) {
                    flyingCells.add(flyingCell)
                }
                
                log.debug("Created mini flying cell {} at ({}, {}) with velocity ({}, {})", 
                    row * 2 + col, cellPosition.x, cellPosition.y, vx, vy)
            }
        }
        
        log.info("Created 4 mini flying cells from broken cell at ({}, {})", x, y)
    }

    /**
     * Update all flying cells physics (called every frame).
     */
    fun updateFlyingCells(deltaTime: Float) {
        // Process pending detachments first
        synchronized(pendingDetachments) {
            // Detachments queued by the previous update are applied before new attachments. A
            // geometry attached in this call can only be queued for removal later in this call, so
            // its detach waits for the next call.
            pendingDetachments.forEach { geom ->
                try {
                    sceneNode.detachChild(geom)
                } catch (e: Exception) {
                    log.error("Error detaching flying cell geometry: ${e.message}", e)
                }
            }
            pendingDetachments.clear()
        }
        
        // Process pending attachments
        synchronized(pendingAttachments) {
            pendingAttachments.forEach { geom ->
                try {
                    sceneNode.attachChild(geom)
                } catch (e: Exception) {
                    log.error("Error attaching flying cell geometry: ${e.message}", e)
                }
            }
            pendingAttachments.clear()
        }
        
        synchronized(flyingCells) {
            val iterator = flyingCells.iterator()
            
            while (iterator.hasNext()) {
                val flyingCell = iterator.next()
                
                // Velocity is updated before position, so the gravity from this frame already
                // moves the cell this frame.
                flyingCell.lifeTime += deltaTime
                
                // Apply gravity
                flyingCell.velocity.addLocal(gravity.mult(deltaTime))
                
                // Update position
                flyingCell.position.addLocal(flyingCell.velocity.mult(deltaTime))
                
                // Update geometry position
                flyingCell.geometry.setLocalTranslation(flyingCell.position)
                
                // Remove if too old or fallen too far
                if (flyingCell.lifeTime > maxFlyingCellLifetime || flyingCell.position.y < -10f) {
                    // Add to pending detachments instead of detaching immediately
                    synchronized(pendingDetachments) {
                        // The geometry stays in the scene until the next update call processes
                        // this queue.
                        pendingDetachments.add(flyingCell.geometry)
                    }
                    iterator.remove()
                    log.debug("Queued flying cell for removal after {} seconds at position {}", 
                        flyingCell.lifeTime, flyingCell.position)
                }
            }
        }
    }

    /**
     * Cleanup all flying cells.
     */
    fun cleanup() {
        // Detaches active cells directly. Queued attachments are then dropped, so those geometries
        // are never added to the scene.
        synchronized(flyingCells) {
            flyingCells.forEach { flyingCell ->
                try {
                    sceneNode.detachChild(flyingCell.geometry)
                } catch (e: Exception) {
                    log.error("Error detaching cell during cleanup: ${e.message}", e)
                }
            }
            flyingCells.clear()
        }
        
        // Clear pending operations
        synchronized(pendingAttachments) {
            pendingAttachments.clear()
        }
        synchronized(pendingDetachments) {
            pendingDetachments.clear()
        }
        
        log.debug("Cleaned up all flying cells")
    }

    /**
     * Get current number of active flying cells.
     */
    fun getActiveCellCount(): Int {
        synchronized(flyingCells) {
            // Cells already queued for detachment are no longer counted.
            return flyingCells.size
        }
    }
}
