package com.valmeza.common.platform

/**
 * Receives the outcome of showTextInput: either the entered text or a cancellation.
 */
interface TextInputCallback {
    /**
     * Text is input
     * @param text entered text
     */
    fun onTextEntered(text: String)

    /**
     * Text input is canceled
     */
    fun onCanceled()
}
