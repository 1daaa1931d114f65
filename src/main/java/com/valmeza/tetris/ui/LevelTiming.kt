/*
 * Holds a level number with its tickTime and durTill values; none can change after construction.
 */
package com.valmeza.tetris.ui

/**
 * This is a plain class, not a data class, so two instances are equal only if they are the same
 * object.
 */
class LevelTiming( val level: Int,  val tickTime: Long,  val durTill: Long) {

}
