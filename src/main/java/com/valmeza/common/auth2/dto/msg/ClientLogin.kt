package com.valmeza.common.auth2.dto.msg

/**
 * A single login may name several apps at once.
 */
data class ClientLogin(
        val apps: List<String>,
        val login: String,
        val password: String
)

// vim: set ts=4 sw=4 ai et sl=120 fo=croql fenc=utf8 :
