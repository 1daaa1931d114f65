/*
 * Holds fixed HTTP header names for the user ID, password and application, plus the bearer prefix.
 */
package com.valmeza.common.auth2.constants

object Auth2HttpHeaders {
    const val USER_ID = "X-User-ID"
    const val USER_PASSWORD = "X-User-Password"
    const val APPLICATION = "X-Application"
    /**
     * Ends with a space, so a token string can be appended right after it.
     */
    const val BEARER_PREFIX = "Bearer "

    const val CLIENT_TOKEN = "CLIENT_TOKEN_PLACEHOLDER"
}
