/*
 * Carries a user's login, generated and optional human names, salted password and email hashes,
 * and friend logins, and picks a display name from them.
 */
package com.valmeza.common.auth2.dto.dto

import com.valmeza.common.auth2.constants.NameGeneratorConstants

data class BukaUserDto(
    val login: String,
    val nameAuto: String,
    val nameHuman: String?,

    val passwordSalt: String,
    val passwordHash: String,

    val emailSalt: String?,
    val emailHash: String?,

    val friends: List<String> = ArrayList()
) {
    /**
     * A non-null human name wins; otherwise each separator in the auto name becomes a space.
     */
    fun theName(): String = when {
        nameHuman != null -> nameHuman
        else -> nameAuto.replace(NameGeneratorConstants.AUTO_NAME_SEPARATOR, " ")
    }
}
