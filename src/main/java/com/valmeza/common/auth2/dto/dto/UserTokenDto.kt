/*
 * Mutable record tying a login and application to a key seed and JWT.
 */
package com.valmeza.common.auth2.dto.dto

data class UserTokenDto(
    var application: String,

    var nkeySeed: String,

    var jwt: String,

    var login: String
)
