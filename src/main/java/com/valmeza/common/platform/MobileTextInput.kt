package com.valmeza.common.platform

/**
 * Platform text entry dialog; the result arrives through the callback, not as a return value.
 */
interface MobileTextInput {
    /**
     * Show edit box for text enter
     * @param title dialog title
     * @param initialText initial text
     * @param hint hint text
     * @param multiline true if text is multiline
     * @param numeric true if numeric input only is allowed
     * @param maxLength maximal length of a text
     * @param callback entered text callback
     */
    fun showTextInput(title: String? = null,
                      initialText: String? = null,
                      hint: String? = null,
                      multiline: Boolean = false,
                      numeric: Boolean = false,
                      maxLength: Int = 0,
                      callback: TextInputCallback)

    fun hideKeyboard()
}
