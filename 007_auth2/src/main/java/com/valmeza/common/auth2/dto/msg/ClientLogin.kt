package com.valmeza.common.auth2.dto.msg

/**
 * Data class, so equality and hashing compare app, login and password together.
 */
data class ClientLogin(val app: String, val login: String, val password: String)
