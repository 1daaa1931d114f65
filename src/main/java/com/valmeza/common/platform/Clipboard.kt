/*
 * Contract for writing text to a clipboard and reading it back; paste may return null.
 */
package com.valmeza.common.platform

interface Clipboard {
    fun copy(text: String)
    fun paste(): String?
}
