package com.valmeza.common.auth2.dto.v2

/**
 * V2BukaUserDto represents user data.
 */
data class V2BukaUserDto(
    val login: String,
    val name: V2UserNameDto,
    val passwordSalt: String,
    val passwordHash: String,
    val emailSalt: String?,
    val emailHash: String?,
    val friends: MutableList<String> = mutableListOf()
) {
    /**
     * The display name comes wholly from the nested name object, never from login.
     */
    fun theName(): String {
        return name.theName()
    }
}

// vim: set ts=4 sw=4 ai et sl=120 fo=croql fenc=utf8 :
