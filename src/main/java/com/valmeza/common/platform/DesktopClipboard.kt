/*
 * Backs the Clipboard contract with the AWT system clipboard. Both methods swallow headless and
 * unavailable-clipboard failures: copy then does nothing, and paste returns null.
 */
package com.valmeza.common.platform

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException

class DesktopClipboard: Clipboard {
    override fun copy(text: String) {
        try {
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            val stringSelection = StringSelection(text)
            // Passing the selection as both the contents and the owner means no separate
            // ClipboardOwner is needed.
            clipboard.setContents(stringSelection, stringSelection)
        } catch (_: java.awt.HeadlessException) {
        } catch (_: IllegalStateException) {
        }
    }

    override fun paste(): String? {
        return try {
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard

            val contents = clipboard.getContents(null)
            // Only plain-string content is read; images or file lists fall through to null.
            if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                contents.getTransferData(DataFlavor.stringFlavor) as? String
            } else {
                null
            }
        } catch (_: UnsupportedFlavorException) {
            null
        } catch (_: IOException) {
            null
        } catch (_: java.awt.HeadlessException) {
            null
        } catch (_: IllegalStateException) {
            null
        }
    }
}
