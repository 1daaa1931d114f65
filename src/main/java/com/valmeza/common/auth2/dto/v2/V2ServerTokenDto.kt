/*
 * Holds a server token's application, nkey seed, JWT and login as mutable fields.
 */
package com.valmeza.common.auth2.dto.v2

data class V2ServerTokenDto(
    var application: String,
    var nkeySeed: String,
    var jwt: String,
    var login: String
)
