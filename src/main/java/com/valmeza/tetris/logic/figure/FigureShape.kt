/*
 * Wraps one figure outline as a nested list of boolean cells.
 */
package com.valmeza.tetris.logic.figure

class FigureShape(val shape: List<List<Boolean>>)
