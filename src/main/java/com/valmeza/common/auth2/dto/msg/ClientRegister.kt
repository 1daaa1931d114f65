/*
 * Holds a registration request's login and password, with a name that may be null.
 */
package com.valmeza.common.auth2.dto.msg

data class ClientRegister(val login: String, val name: String?, val password: String)
