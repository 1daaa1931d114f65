package com.valmeza.common.auth2.dto.v2

/**
 * V2NameDto is a full name (parts) of a user.
 */
data class V2NameDto(
    val size: String,
    val color: String,
    val adjective: String,
    val animal: String
) {
    /**
     * Parts are joined with single spaces and not trimmed, e.g. "big red happy fox".
     */
    fun fullName(): String {
        return "$size $color $adjective $animal"
    }

    fun noColorName(): String {
        return "$size $adjective $animal"
    }

    fun shortName(): String {
        return "$adjective $animal"
    }
}

// vim: set ts=4 sw=4 ai et sl=120 fo=croql fenc=utf8 :
