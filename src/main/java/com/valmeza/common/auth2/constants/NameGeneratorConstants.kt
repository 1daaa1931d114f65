/*
 * Constants for generated names: a message block path, default language, separator and four
 * word-list keys.
 */
package com.valmeza.common.auth2.constants

object NameGeneratorConstants {
    const val AUTO_NAME_SEPARATOR = "_"

    const val DEFAULT_LANGUAGE = "en"
    const val LANG_EN = "en"
    const val BLOCK_NAME = "messages/playername"
    const val SIZE_KEY = "sizes"
    const val COLOR_KEY = "colors"
    const val ADJECTIVE_KEY = "adjectives"
    const val ANIMAL_KEY = "animals"
    /**
     * Holds the keys in size, color, adjective, animal order.
     */
    val BLOCK_SUBJECTS = listOf(SIZE_KEY, COLOR_KEY, ADJECTIVE_KEY, ANIMAL_KEY)
}

// vim: set ts=4 sw=4 ai et sl=120 fo=croql fenc=utf8 :
