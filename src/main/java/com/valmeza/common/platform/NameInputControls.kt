package com.valmeza.common.platform

import com.simsilica.lemur.Button
import com.simsilica.lemur.TextField

/**
 * Platform-specific name input controls.
 * Hides where the user enters name on Android vs Desktop.
 */
class NameInputControls private constructor(
    private val isAndroid: Boolean,
    /** Desktop: TextField containing entered name. Android: null. */
    val nameField: TextField?,
    /** Android: inline field button. Desktop: null. */
    var androidFieldButton: Button?,
    /** Android: current entered name. Desktop: unused. */
    var draftName: String
) {
    /** Returns the name currently typed by the user (Android: from draft, Desktop: from TextField). */
    fun getCurrentText(): String =
        if (isAndroid) draftName else (nameField?.getText() ?: "")

    /** Programmatically set the name in the control. */
    fun setCurrentText(text: String) {
        // On Android both the draft and the button label change, so getCurrentText reads back the
        // new value even when no button is attached.
        if (isAndroid) {
            draftName = text
            androidFieldButton?.setText(text)
        } else {
            nameField?.setText(text)
        }
    }

    /** Returns the name without leading/trailing spaces. */
    fun getTrimmedText(): String = getCurrentText().trim()

    /**
     * The constructor is private, so these factories are the only way in: nameField is always null
     * on Android and androidFieldButton always null on desktop.
     */
    companion object {
        fun desktop(nameField: TextField) = NameInputControls(
            isAndroid = false,
            nameField = nameField,
            androidFieldButton = null,
            draftName = ""
        )

        fun android(
            button: Button? = null,
            initialText: String = ""
        ) = NameInputControls(
            isAndroid = true,
            nameField = null,
            androidFieldButton = button,
            draftName = initialText
        )
    }
}
