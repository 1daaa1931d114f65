/*
 * Declares an unchecked exception that carries an integer code.
 */
package com.valmeza.common.auth2.exceptions

/**
 * Being a data class, equality and toString depend only on code.
 */
data class AuthErrNotDefined(val code: Int) : RuntimeException()
