/*
 * Builds the screen shown after a network match ends: the final standings ranked by position, a
 * congratulation line when the local player ranks first, and buttons to create a game, join one
 * from the lobby list or go to the main menu. When the state is enabled it fills the window with
 * standings first and buttons below them. It then centres the window and sets a content
 * description made of the title and the three button captions. Each standing line is added only
 * once the client returns that player's name through a callback.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.messages.PlayerStanding
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.Container
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNetworkGameOverState(
    private val gameSettings: TetrisGameSettings,
    private val currentScore: Long,
    private val finalStandings: List<PlayerStanding>,
    private val currentPlayerId: String,
    private val tetrisClient: TetrisClient
) : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisNetworkGameOverState::class.java)
        const val MAIN_WINDOW = "main_window"
        const val STANDINGS_WINDOW = "standings_window"
    }

    override fun onEnable() {
        val mainWindow = getOrCreateWindow(MAIN_WINDOW, msgs.networkGameOver)

        displayFinalStandings(mainWindow)

        mainWindow.addChild(Container()).apply {
            insets = insets(0f)
            addButton(mainWindow, msgs.createGame) { onCreateGame() }
            addButton(mainWindow, msgs.joinGame) { onJoinGame() }
            addButton(mainWindow, msgs.mainMenu) { onMainMenu() }.apply { setButtonGray(this) }
        }

        centerDec(mainWindow)

        updateContentDescription("${msgs.networkGameOver}\n ${msgs.createGame}\n ${msgs.joinGame}\n ${msgs.mainMenu}")
    }

    private fun displayFinalStandings(mainWindow: Container) {
        try {
            // Add standings title
            addLabel(mainWindow, msgs.finalStandings)

            // The displayed rank is the list index plus one, not the stored position, so ties or
            // gaps in position still give 1, 2, 3.
            val sortedStandings = finalStandings.sortedBy { it.position }
            val winner = sortedStandings.firstOrNull()
            // An empty standings list gives a null winner, so the comparison is false and no
            // congratulation is shown.
            val isCurrentPlayerWinner = winner?.playerId == currentPlayerId

            // Show prominent congratulations message for winner
            if (isCurrentPlayerWinner) {
                addCongratulationLabel(mainWindow, "★ ${msgs.congratulationsWinner} ★")
            }

            sortedStandings.forEachIndexed { index, standing ->
                val isCurrentPlayer = standing.playerId == currentPlayerId

                // Player name arrives via callback
                tetrisClient.getPlayerNameById(standing.playerId) { playerName ->
                    val position = index + 1
                    var standingText = "$position. $playerName: ${standing.score}"
                    // The rating part is left out when the rating is not positive and the change
                    // is zero. For example, rating 1500 with change -12 gives " | <rating>: 1500
                    // (-12)".
                    val ratingText =
                        if (standing.rating > 0 || standing.ratingChange != 0) {
                            val changeText =
                                when {
                                    standing.ratingChange > 0 -> " (+${standing.ratingChange})"
                                    // A negative change already carries its minus sign, so no sign
                                    // is added here.
                                    standing.ratingChange < 0 -> " (${standing.ratingChange})"
                                    else -> " (0)"
                                }
                            " | ${msgs.rating}: ${standing.rating}$changeText"
                        } else {
                            ""
                        }

                    // Only the first line in sorted order gets the trophy.
                    if (position == 1) {
                        standingText = "🏆 $standingText"
                    }

                    val finalText = "$standingText$ratingText"

                    val label = addLabel(mainWindow, finalText)
                    // Highlight current player
                    if (isCurrentPlayer) {
                        label.color = ColorRGBA.Green
                    }
                }
            }

        } catch (e: Exception) {
            log.error("Failed to display final standings", e)
        }
    }

    private fun onCreateGame() {
        switchState(TetrisNetworkCreateGameState())
    }

    private fun onJoinGame() {
        switchState(TetrisNetworkLobbyListState(tetrisClient))
    }
}
