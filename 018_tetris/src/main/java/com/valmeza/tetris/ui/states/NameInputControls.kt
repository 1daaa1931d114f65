package com.valmeza.tetris.ui.states

import com.simsilica.lemur.Button
import com.simsilica.lemur.TextField

/**
 * Platform-dependent name input.
 *
 * - Desktop: uses a Lemur [TextField].
 * - Android: keeps the text in [draftName] and shows it on a button.
 */
class NameInputControls private constructor(
  private val isAndroid: Boolean,
  val nameField: TextField?,
  var androidFieldButton: Button?,
  var draftName: String
) {
  /**
   * On Android, draftName holds the text and the button only mirrors it, so text survives even
   * with no button attached.
   */
  var currentText: String
    get() {
      return if (isAndroid) {
        draftName
      } else {
        // Returns an empty string, not null, when there is no field.
        nameField?.text ?: ""
      }
    }
    set(value) {
      if (isAndroid) {
        draftName = value
        androidFieldButton?.text = value
      } else {
        nameField?.text = value
      }
    }

  val trimmedText: String
    get() = currentText.trim()

  companion object {
    fun desktop(nameField: TextField): NameInputControls =
      NameInputControls(
        isAndroid = false,
        nameField = nameField,
        androidFieldButton = null,
        draftName = ""
      )

    // A button attached later through androidFieldButton does not pick up text set before it was
    // attached.
    fun android(button: Button? = null, initialText: String = ""): NameInputControls =
      NameInputControls(
        isAndroid = true,
        nameField = null,
        androidFieldButton = button,
        draftName = initialText
      )
  }
}
