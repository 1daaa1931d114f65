/*
 * Single-method contract for handing a URL string to a browser.
 */
package com.valmeza.common.platform

interface BrowserOpener {
    fun open(url: String)
}
