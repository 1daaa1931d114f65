/*
 * Font asset paths that initLangAndFont chooses between by language.
 */
package com.valmeza.app.ui

data class FontSettings(
    val west: String,
    val east: String,
)
