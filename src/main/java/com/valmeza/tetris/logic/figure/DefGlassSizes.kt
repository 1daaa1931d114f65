/*
 * Holds shared game constants and picks which figure types a game uses. The static members live in
 * the companion object, so callers never create an instance. The loadFigures method gets a type
 * list from getFigures and hands it to a single shared ShapeLoader, which turns it into FigureThe
 * objects. The non-standard flag decides whether 7 or 16 types are used, and each call to
 * getFigures logs which set was chosen.
 */
package com.valmeza.tetris.logic.figure

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DefGlassSizes {

    companion object {
        val log: Logger = LoggerFactory.getLogger(DefGlassSizes::class.java)

        const val DEF_WIDTH = 11
        const val DEF_HEIGHT = 20

        /**
         * Both debug flags are mutable vars, unlike the other constants, so they can be toggled
         * while the program runs.
         */
        var DBG_GLASS_GRAYS = false
        var DBG_FIGURE_GRAYS = false

        /**
         * 60_000 ms is one minute.
         */
        const val LEVEL_DURATION = 60_000L // ms
        /**
         * A single loader instance is shared by every loadFigures call.
         */
        val shapeLoader = ShapeLoader()

        /**
         * Returns configured figures
         */
        fun loadFigures(useNonStandardFigures: Boolean): List<FigureThe> {
            // The flag is resolved here first, so the loader only ever receives a ready type list.
            val figTypes = getFigures(useNonStandardFigures)
            return shapeLoader.loadFigures(figTypes)
        }

        /**
         * Returns required figures
         * @param useNonStandardFigures true if non-standard figures are used
         * @return required figures
         */
        fun getFigures(useNonStandardFigures: Boolean): List<FigureType> {
            // The non-standard list starts with the same 7 standard types and adds 9 more, giving
            // 16. It leaves out FigureType.NOT_SET.
            return if (useNonStandardFigures) {
                log.info("Using non-standard figures")
                listOf(
                    // standard figures
                    FigureType.ORANGE_RICKY,
                    FigureType.BLUE_RICKY,
                    FigureType.SMASHBOY,
                    FigureType.CLEVELAND_Z,
                    FigureType.RHODE_ISLAND_Z,
                    FigureType.TEEWEE,
                    FigureType.HERO,

                    // non-standard figures
                    FigureType.A_HERO,
                    FigureType.A_PLUS,
                    FigureType.A_T,
                    FigureType.A_GATE,
                    FigureType.A_WEGA,
                    FigureType.A_Z,
                    FigureType.A_Z_2,
                    FigureType.A_ZU,
                    FigureType.A_ZU_2
                )
            } else {
                log.info("Using standard figures")
                listOf(
                    FigureType.ORANGE_RICKY,
                    FigureType.BLUE_RICKY,
                    FigureType.SMASHBOY,
                    FigureType.CLEVELAND_Z,
                    FigureType.RHODE_ISLAND_Z,
                    FigureType.TEEWEE,
                    FigureType.HERO
                )
            }
        }
        /**
         * Returns all possible figures
         * @return all possible figures
         */
        fun getAllFigures(): List<FigureType> {
            // Delegates to the non-standard branch, so this call also logs "Using non-standard
            // figures".
            return getFigures(true)
        }

    }
}
