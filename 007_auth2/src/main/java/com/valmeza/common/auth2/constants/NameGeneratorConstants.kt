package com.valmeza.common.auth2.constants

object NameGeneratorConstants {
    /**
     * Must stay "_", because UserNameDto splits auto names on a literal underscore.
     */
    const val AUTO_NAME_SEPARATOR = "_"

    const val DEFAULT_LANGUAGE = "en"

    const val SIZE_KEY = "size"
    const val COLOR_KEY = "color"
    const val ADJECTIVE_KEY = "adjective"
    const val ANIMAL_KEY = "animal"
}
