/*
 * Reads figure shapes from text resources and memoizes them in a map shared by all loader
 * instances. loadFigures passes each requested type to loadCached, which returns a stored
 * FigureThe or calls load and stores the result. load turns each line into a row of booleans, with
 * blank lines closing a shape.
 */
package com.valmeza.tetris.logic.figure

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ShapeLoader {

    val log: Logger = LoggerFactory.getLogger(ShapeLoader::class.java)

    fun loadFigures(types: List<FigureType>): List<FigureThe> {
        try {
            // The result keeps the order of types, and a failure on any type aborts the whole
            // list.
            return types.map { loadCached(it) }
        }catch (e:Exception){
            log.error("loadFigures: error: ${e.message}",e)
            throw e
        }
    }

    private fun loadCached(type: FigureType): FigureThe {
        var res = figureCache[type]
        if(res!=null) return res

        res = load(type)
        figureCache[type] = res
        return res
    }

    fun load(type: FigureType): FigureThe {
        val resName = "/figures/${type.name}.txt"
        log.info("resName: {}",resName)
        // A missing resource fails with a RuntimeException naming the type, which loadFigures logs
        // and rethrows.
        val res = this.javaClass.getResource(resName) ?: throw RuntimeException("not loaded figure: ${type.name}")

        val lst = mutableListOf<FigureShape>()
        val bs = res.readBytes()
        val lines = String(bs, Charsets.UTF_8).split(LINE_ENDING)
        log.debug("lines: ${lines.size}")
        var shapeLines = mutableListOf<List<Boolean>>()

        // shapes are separated by empty lines
        lines.map { it.replace("\r","") }.forEach { line ->
            if(line.isEmpty() && shapeLines.isNotEmpty()){
                lst.add(FigureShape(shapeLines))
                shapeLines = mutableListOf()
            } else {
                // Each character becomes true only when it equals MSK_TRUE, so "..0." gives
                // [false, false, true, false].
                val lineData = line.toCharArray().map { it == MSK_TRUE }
                shapeLines.add(lineData)
            }
        }

        // The last shape has no trailing blank line to close it, so it is added here, but only
        // when it has exactly MSK_SIZE rows.
        if(shapeLines.isNotEmpty() && shapeLines.size==MSK_SIZE)
            lst.add(FigureShape(shapeLines))

        log.info("loaded figure: {}, with shapes: {}",type,lst.size)
        return FigureThe(type, lst)
    }

    companion object{
        val MSK_FALSE = '.'
        val MSK_TRUE = '0'
        val MSK_SIZE = 4
        val LINE_ENDING = "\n"
        val figureCache = mutableMapOf<FigureType, FigureThe>()
    }

}

fun main(){
    val sl = ShapeLoader()
    sl.loadFigures(
        arrayOf(
            FigureType.HERO,
            FigureType.BLUE_RICKY,
            FigureType.CLEVELAND_Z,
            FigureType.ORANGE_RICKY,
            FigureType.RHODE_ISLAND_Z,
            FigureType.SMASHBOY,
            FigureType.TEEWEE,
        ).toList()
    )

}
