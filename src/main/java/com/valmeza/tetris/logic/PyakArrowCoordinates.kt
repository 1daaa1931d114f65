/*
 * Builds the outlines of a straight arrow and a bent arrow as 2D point lists from four adjustable
 * dimensions. It turns those outlines into jME Vector3f points at z = 0, and can shift a point
 * list so its bounding box is centered on the origin. The generators read the current dimensions,
 * so call setTotalHeight before them.
 */
package com.valmeza.tetris.logic

import com.jme3.math.Vector3f

class PyakArrowCoordinates {

    var width = 6f
    var height = 10f
    var headHeight = 6f
    var headWidth = 3f

    /**
     * Scales all four dimensions by one factor so shaft plus head equals the given height. With
     * the defaults, 10 + 6 = 16, so setTotalHeight(8) gives t = 0.5: width 3, height 5, headHeight
     * 3, headWidth 1.5.
     */
    fun setTotalHeight(height: Float) {
        val t = height / (this.height + headHeight)
        width *= t
        this.height *= t
        headHeight *= t
        headWidth *= t
    }

    /** Стрелка, указывающая вверх (^), середина основания в нуле */
    fun genArrowLowLevel() = buildList {
        add(floatArrayOf(-width/2, 0f))
        add(floatArrayOf(width/2,  0f))
        add(floatArrayOf(width/2,  height))
        add(floatArrayOf(width/2 + headWidth, height))
        add(floatArrayOf(0f, height + headHeight))
        add(floatArrayOf(-(width/2 + headWidth), height))
        add(floatArrayOf(-width/2, height))
        // Repeats the first point so the outline ends where it started.
        add(floatArrayOf(-width/2, 0f))
    }.toTypedArray()

    /** Стрелка, изогнутая под 90° */
    fun genTurnedArrowLowLevel() = buildList {
        // The outline is an L shape: a horizontal arm running left to x = -height, joined to the
        // upward shaft and head; the last point repeats the first.
        add(floatArrayOf(-height, -width/2))
        add(floatArrayOf(width/2, -width/2))
        add(floatArrayOf(width/2, height))
        add(floatArrayOf(width/2 + headWidth, height))
        add(floatArrayOf(0f, height + headHeight))
        add(floatArrayOf(-(width/2 + headWidth), height))
        add(floatArrayOf(-width/2, height))
        add(floatArrayOf(-width/2, width/2))
        add(floatArrayOf(-height, width/2))
        add(floatArrayOf(-height, -width/2))
    }.toTypedArray()

    fun genTurnedArrow(): List<Vector3f>{
        return genTurnedArrowLowLevel().map { arr -> Vector3f(arr[0], arr[1],0f) }
    }

    fun genArrow(): List<Vector3f>{
        return genArrowLowLevel().map { arr -> Vector3f(arr[0], arr[1],0f) }
    }

    fun centerIt(list: List<Vector3f>): List<Vector3f>{
        val minX = list.minOf { it.x }
        val maxX = list.maxOf { it.x }
        val minY = list.minOf { it.y }
        val maxY = list.maxOf { it.y }
        val cx = (minX + maxX) / 2
        val cy = (minY + maxY) / 2
        // apply changes the given vectors in place, so the caller's points move too, and the
        // returned list holds those same objects.
        return list.map{ it.apply { x -= cx; y -= cy } }
    }

}
