/*
 * Holds a user token for a list of applications, with nkey seed, JWT and login.
 */
package com.valmeza.common.auth2.dto.v2

data class V2UserTokenDto(
    var applications: List<String>,
    var nkeySeed: String,
    var jwt: String,
    var login: String
)
