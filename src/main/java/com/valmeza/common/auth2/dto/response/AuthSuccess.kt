/*
 * Pairs a successful login with its jwt and nkey strings; compares by reference.
 */
package com.valmeza.common.auth2.dto.response

class AuthSuccess(val login: String, val jwt: String, val nkey: String)
