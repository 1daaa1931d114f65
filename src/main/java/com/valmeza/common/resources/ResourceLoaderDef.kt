/*
 * Reads a resource through this class's classloader path, logging each name requested.
 */
package com.valmeza.common.resources

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ResourceLoaderDef:ResourceLoader {
    val log:Logger = LoggerFactory.getLogger(ResourceLoaderDef::class.java)
    override fun readResource(resource: String): ByteArray {
        log.info("Loading resource: $resource")
        // A missing resource gives null and throws NullPointerException; use closes the stream.
        return ResourceLoaderDef::class.java.getResourceAsStream(resource)!!.use { it.readBytes() }
    }
}
