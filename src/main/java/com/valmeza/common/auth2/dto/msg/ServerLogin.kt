/*
 * Carries one app string; as a data class it compares by value.
 */
package com.valmeza.common.auth2.dto.msg

data class ServerLogin(val app: String)
