/*
 * Returns the full content of a named resource as bytes.
 */
package com.valmeza.common.resources

interface ResourceLoader {
    fun readResource(resource: String): ByteArray
}
