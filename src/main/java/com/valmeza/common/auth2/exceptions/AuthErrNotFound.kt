/*
 * Declares an unchecked exception with no fields or message.
 */
package com.valmeza.common.auth2.exceptions

/**
 * Plain class, so two instances are equal only if identical.
 */
class AuthErrNotFound : RuntimeException()
