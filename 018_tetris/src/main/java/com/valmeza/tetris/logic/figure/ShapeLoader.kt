package com.valmeza.tetris.logic.figure

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ShapeLoader {

    val log: Logger = LoggerFactory.getLogger(this::class.java)

    fun loadFigures(types: List<FigureType>): List<FigureThe> {
        return types.map(this::load).toList()
    }

    /**
     * Fails with RuntimeException if /figures/<NAME>.txt is missing; shapes are row blocks split
     * by blank lines.
     */
    fun load(type: FigureType): FigureThe {
        val resName = "/figures/${type.name}.txt"
        log.info("resName: {}", resName)
        val resource = this::class.java.getResource(resName)
            ?: throw RuntimeException("not loaded figure: ${type.name}")
        val shapes = mutableListOf<FigureShape>()

        val lns = resource.readBytes().toString(Charsets.UTF_8).split(LINE_ENDING)
        log.info("lines: ${lns.size}")
        var shLns = mutableListOf<List<Boolean>>()
        // Dropping "\r" lets CRLF files split the same as LF files.
        for (ln in lns.map{it.replace("\r", "")}) {
            // an empty line closes the shape collected so far
            if (ln.isEmpty() && shLns.isNotEmpty()) {
                shapes.add(FigureShape(shLns))
                shLns = mutableListOf()
                continue
            }
            // Only '0' marks a filled cell; '.' or any other character is empty.
            val boolLns = ln.map { ch -> ch == MSK_TRUE }
            shLns.add(boolLns)
        }
        // A final block without a closing blank line is kept only with exactly MSK_SIZE rows.
        if (shLns.isNotEmpty() && shLns.size == MSK_SIZE) {
            shapes.add(FigureShape(shLns))
        }
        log.info("loaded figure: {}, with shapes: {}", type, shapes.size)

        return FigureThe(type, shapes)
    }

    companion object {

        val MSK_FALSE = '.'

        val MSK_TRUE = '0'

        val MSK_SIZE = 4

        val LINE_ENDING = "\n"

    }

}
