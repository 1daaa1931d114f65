/*
 * Names the login whose authentication failed; as a plain class it compares by reference.
 */
package com.valmeza.common.auth2.dto.response

class AuthFail(val login: String)
