/*
 * Builds an about screen as a main window of buttons. Three of those buttons open their own
 * explanation window, each holding one text label and a gray back button. Each explanation window
 * is shown by first hiding all windows, and its back button again hides everything and shows the
 * main window by the name it was built under. The other buttons hand off to link handlers or to
 * the main menu. The screen's content description lists the same labels in the same order as the
 * buttons.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.jme3.lemur.BaseAppConstants
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisAboutState : TetrisBaseState() {

  /**
   * Window names are keys passed to the window helpers, and the back handlers rely on MAIN_WINDOW
   * matching the name used when the main window is built.
   */
  companion object {
    val log: Logger = LoggerFactory.getLogger(TetrisAboutState::class.java)
    const val MAIN_WINDOW = "main_window"
    const val NEW_SCORING_WINDOW = "new_scoring_window"
    const val NETWORK_GAME_WINDOW = "network_game_window"
    const val COMING_SOON_WINDOW = "coming_soon_window"
  }

  override fun onEnable() {
    val frame = getOrCreateWindow(MAIN_WINDOW, msgs.about)
    val vers = frame.addChild(Container())
    vers.setInsets(insets(0f))

    // The version row is a button with an empty click handler, so it only shows the version text.
    addButton(frame, msgs.version + ": " + tetris.jas.appVersion) {}

    // Scoring button
    addButton(frame, msgs.scoring) {
      showScoringExplanation()
    }

    // Network game button
    addButton(frame, msgs.networkGame) {
      showNetworkGameExplanation()
    }

    // Coming soon button
    addButton(frame, msgs.comingSoon) {
      showComingSoonExplanation()
    }

    addButton(frame, msgs.privacyPolicy) {
      onPrivacyPolicy()
    }

    addButton(frame, "Google Play") {
      onOpenGooglePlayStore()
    }

    addButton(frame, msgs.itchIo) {
      onOpenItchIo()
    }

    // Main menu button
    val mainMenuButton = addButton(frame, msgs.mainMenu) {
      onMainMenu()
    }
    setButtonGray(mainMenuButton)
    centerDec(frame)
    // The description repeats every button label in on-screen order, so adding, removing or
    // reordering a button needs the same change here.
    updateContentDescription(
      "${msgs.about}\n " +
        "${msgs.version}: ${tetris.jas.appVersion}\n " +
        "${msgs.scoring}\n " +
        "${msgs.networkGame}\n " +
        "${msgs.comingSoon}\n " +
        "${msgs.privacyPolicy}\n " +
        "Google Play\n " +
        "${msgs.itchIo}\n " +
        "${msgs.mainMenu}"
    )
  }

  override fun onDisable() {
    super.onDisable()
  }

  private fun showScoringExplanation() {
    // Clear current windows and show scoring explanation
    val newFrame = createWindow(NEW_SCORING_WINDOW, msgs.about + " - " + msgs.scoring)
    val scoringText = addLabel(newFrame, createScoringExplanation())
    scoringText.setFontSize(BaseAppConstants.FONT_INFO_LABEL)
    // Capping the label at appMaxWidth keeps long localized text from stretching the window past
    // the app's layout width.
    scoringText.setMaxWidth(appMaxWidth)

    // Back button with gray background
    val backButton = addButton(newFrame, msgs.back) {
      hideAll()
      show(MAIN_WINDOW)
    }
    setButtonGray(backButton)
    centerDec(newFrame)

    // Hiding every window before showing the new one leaves only this explanation on screen, and
    // the back handler uses the same order to return to the main window.
    hideAll()
    show(newFrame)
  }

  private fun createScoringExplanation(): String {
    // Use localized message for scoring explanation
    return msgs.scoringExplanation
  }

  private fun showNetworkGameExplanation() {
    // Clear current windows and show network game explanation
    val newFrame = createWindow(NETWORK_GAME_WINDOW, msgs.about + " - " + msgs.networkGame)
    val networkGameText = addLabel(newFrame, createNetworkGameExplanation())
    networkGameText.setFontSize(BaseAppConstants.FONT_INFO_LABEL)
    networkGameText.setMaxWidth(appMaxWidth)

    // Back button with gray background
    val backButton = addButton(newFrame, msgs.back) {
      hideAll()
      show(MAIN_WINDOW)
    }
    setButtonGray(backButton)
    centerDec(newFrame)

    hideAll()
    show(newFrame)
  }

  private fun createNetworkGameExplanation(): String {
    // Use localized message for network game explanation
    return msgs.networkGameExplanation
  }

  private fun showComingSoonExplanation() {
    // Clear current windows and show coming soon explanation
    val newFrame = createWindow(COMING_SOON_WINDOW, msgs.about + " - " + msgs.comingSoon)
    val comingSoonText = addLabel(newFrame, createComingSoonExplanation())
    comingSoonText.setFontSize(BaseAppConstants.FONT_INFO_LABEL)
    comingSoonText.setMaxWidth(appMaxWidth)

    // Back button with gray background
    val backButton = addButton(newFrame, msgs.back) {
      hideAll()
      show(MAIN_WINDOW)
    }
    setButtonGray(backButton)
    centerDec(newFrame)

    hideAll()
    show(newFrame)
  }

  /**
   * Puts the coming-soon heading above the item list, separated by a blank line.
   */
  private fun createComingSoonExplanation(): String {
    // Use localized messages for coming soon explanation
    return "${msgs.comingSoon}\n\n${msgs.comingSoonItems}"
  }

}
