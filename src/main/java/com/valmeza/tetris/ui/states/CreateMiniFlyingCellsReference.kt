/*
 * Wraps a TetrisGameStateBase as a four-argument function (x, y, figure type, fade factor) that
 * calls its createMiniFlyingCells, so the method can be passed where a Function4 is expected.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.logic.figure.FigureType
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to TetrisGameStateBase.createMiniFlyingCells
internal class CreateMiniFlyingCellsReference(receiver: Any?) : FunctionReferenceImpl(4, receiver, TetrisGameStateBase::class.java, "createMiniFlyingCells", "createMiniFlyingCells(IILcom/valmeza/tetris/logic/figure/FigureType;F)V", 0), Function4<Int, Int, FigureType, Float, Unit> {
    /**
     * The receiver is cast only here, on each call, so a wrong or null receiver fails at call
     * time, not at construction.
     */
    override fun invoke(x: Int, y: Int, figureType: FigureType, fadeFactor: Float) {
        (receiver as TetrisGameStateBase).createMiniFlyingCells(x, y, figureType, fadeFactor)
    }
}
