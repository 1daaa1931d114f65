/*
 * Shows the privacy policy screen in a centered window, with the policy text, a button that opens
 * the policy in a browser and a gray back button that returns to the about screen. The label width
 * is capped so the text wraps inside the visible screen. The same entries are also given as a text
 * description.
 */
package com.valmeza.tetris.ui.states

import com.simsilica.lemur.Container
import org.slf4j.LoggerFactory
import kotlin.math.min

class TetrisPrivacyPolicyState : TetrisBaseState() {
    companion object {
        val log = LoggerFactory.getLogger(TetrisPrivacyPolicyState::class.java)
        const val MAIN_WINDOW = "main_window"
    }

    override fun onEnable() {
        val mainWindow = getOrCreateWindow(MAIN_WINDOW, msgs.privacyPolicy)
        mainWindow.addChild(Container()).insets = insets(0F)

        val maxPrefSize = mainWindow.getPreferredSize().multLocal(standardScale)

        val privacyText = addLabel(mainWindow, msgs.privacyPolicyText)
        // Takes the smaller width. For example, a scaled preferred width of 900 on a 720-pixel
        // camera limits the label to 720.
        privacyText.maxWidth = min(maxPrefSize.x, camera.width.toFloat())

        addButton(mainWindow, msgs.inBrowser) { onOpenPrivatePolicyInBrowser() }

        setButtonGray(addButton(mainWindow, msgs.back) { onAbout() })

        centerDec(mainWindow)

        updateContentDescription(
            "${msgs.privacyPolicy}\n" +
            " ${msgs.privacyPolicyText}\n" +
            " ${msgs.inBrowser}\n" +
            " ${msgs.back}"
        )
    }
}
