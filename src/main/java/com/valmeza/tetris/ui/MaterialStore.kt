/*
 * Builds jME materials for figure types by cloning one base material and setting its "Color"
 * parameter. At construction, each given type gets a cached core material in its own color and a
 * back material at half intensity with line width 1. A nearly black grid material is built as
 * well. The faded variants are not cached: they mix the type's color toward white and clone a new
 * material on every call.
 */
package com.valmeza.tetris.ui

import com.valmeza.tetris.logic.figure.FigureColor
import com.valmeza.tetris.logic.figure.FigureType
import com.jme3.material.Material
import com.jme3.math.ColorRGBA

/**
 * Only the types in gameTypes are cached, so getMaterial and getBackMaterial throw through !! for
 * any other type.
 */
class MaterialStore(
    private val baseMaterial: Material,
    gameTypes: List<FigureType>) {

    private val colorMaterials = mutableMapOf<FigureType, Material>()
    private val backMaterials = mutableMapOf<FigureType, Material>()
    var gridMaterial: Material

    init {
        gameTypes.forEach {
            colorMaterials[it] = coreColor(getColor(it.color))
            backMaterials[it] = borderColor(getColor(it.color))
        }
        // The value 0.01 on each channel gives a near-black grid with alpha 0.5.
        val grayValue = 0.01f
        gridMaterial = byColor(ColorRGBA(grayValue, grayValue, grayValue, 0.5f))
    }

    private fun getColor(fColor: FigureColor) : ColorRGBA = when (fColor) {
        FigureColor.NOT_SET -> ColorRGBA.Gray
        FigureColor.AQUA_BLUE -> ColorRGBA.fromRGBA255(125, 125, 255, 0)
        FigureColor.ROYAL_BLUE -> ColorRGBA.Blue
        FigureColor.GREEN -> ColorRGBA.Green
        FigureColor.ORANGE -> ColorRGBA.Orange
        FigureColor.RED -> ColorRGBA.Red
        FigureColor.VIOLET -> ColorRGBA.fromRGBA255(255, 0, 255, 0)
        FigureColor.YELLOW -> ColorRGBA.Yellow
        FigureColor.WHITE -> ColorRGBA.White
        FigureColor.PINK -> ColorRGBA.fromRGBA255(255, 192, 203, 0)
        FigureColor.CYAN -> ColorRGBA.fromRGBA255(0, 255, 255, 0)
        FigureColor.MAGENTA -> ColorRGBA.fromRGBA255(255, 0, 255, 0)
        FigureColor.BROWN -> ColorRGBA.fromRGBA255(165, 42, 42, 0)
        FigureColor.LIME -> ColorRGBA.fromRGBA255(50, 205, 50, 0)
        FigureColor.TEAL -> ColorRGBA.fromRGBA255(0, 128, 128, 0)
        FigureColor.PURPLE -> ColorRGBA.fromRGBA255(128, 0, 128, 0)
        FigureColor.GOLD -> ColorRGBA.fromRGBA255(255, 215, 0, 0)
        FigureColor.SILVER -> ColorRGBA.fromRGBA255(192, 192, 192, 0)
    }

    fun byColor(color: ColorRGBA) : Material {
        return coreColor(color)
    }

    private fun coreColor(color: ColorRGBA) : Material {
        // Each call clones the base material, so setting Color changes only this copy and never
        // the base or other materials.
        val matCore = baseMaterial.clone()
        matCore.setColor("Color", color)
        return matCore
    }

    private fun borderColor(color: ColorRGBA) : Material {
        val matBorder = baseMaterial.clone()
        // The color is cloned first because multLocal changes the object in place and would
        // otherwise alter the shared ColorRGBA constants. The scalar also scales alpha: Red
        // (1,0,0,1) becomes (0.5,0,0,0.5).
        matBorder.setColor("Color", color.clone().multLocal(0.5f))
        with (matBorder.additionalRenderState) {
            lineWidth = 1f
        }
        return matBorder
    }

    fun getMaterial(type: FigureType) : Material {
        return colorMaterials[type]!!
    }

    fun getBackMaterial(type: FigureType) : Material {
        return backMaterials[type]!!
    }
    
    /**
     * Each channel becomes c + (1 - c) * fadeFactor. With fadeFactor 0 the color is unchanged, and
     * with 1 it is white. Alpha is kept. For example, Green at 0.5 gives (0.5,1,0.5).
     */
    fun getFadedMaterial(type: FigureType, fadeFactor: Float) : Material {
        val baseColor = getColor(type.color)
        
        // Создаем выцветшую версию цвета (смешиваем с белым)
        val fadedColor = ColorRGBA(
            baseColor.r + (ColorRGBA.White.r - baseColor.r) * fadeFactor,
            baseColor.g + (ColorRGBA.White.g - baseColor.g) * fadeFactor,
            baseColor.b + (ColorRGBA.White.b - baseColor.b) * fadeFactor,
            baseColor.a
        )
        
        return coreColor(fadedColor)
    }
    
    /**
     * The same mix is applied and then halved by borderColor. For example, Red at 0.5 becomes
     * (1,0.5,0.5,1) and then (0.5,0.25,0.25,0.5).
     */
    fun getFadedBackMaterial(type: FigureType, fadeFactor: Float) : Material {
        val baseColor = getColor(type.color)
        
        // Создаем выцветшую версию цвета для задней стороны блока
        val fadedColor = ColorRGBA(
            baseColor.r + (ColorRGBA.White.r - baseColor.r) * fadeFactor,
            baseColor.g + (ColorRGBA.White.g - baseColor.g) * fadeFactor,
            baseColor.b + (ColorRGBA.White.b - baseColor.b) * fadeFactor,
            baseColor.a
        )
        
        return borderColor(fadedColor)
    }
}
