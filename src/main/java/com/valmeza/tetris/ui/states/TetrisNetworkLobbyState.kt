/*
 * Shows the network lobby window and rebuilds it from the client's current lobby game each time
 * the client reports a lobby change. onEnable creates the window, draws it once and registers the
 * callbacks. Each redraw is queued onto the application thread, clears the window and rebuilds
 * every label and button. Each player row starts as a "..." placeholder. A chain of async lookups
 * fills it in: name, then rating, then head-to-head for other players, with the final text change
 * also queued. The login read from the local store decides which row is the local player's and
 * whether the start button appears.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.ui.helpers.outlineForReadability
import com.valmeza.tetris.ui.helpers.lobbyDisplayName
import com.jme3.app.Application
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.Container
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNetworkLobbyState(
    private val tetrisClient: TetrisClient
) : TetrisBaseState() {

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisNetworkLobbyState::class.java)

        const val LOBBY_WINDOW = "lobby_window"
    }

    /**
     * The lobby callback ignores its argument and rereads currentLobbyGame() through
     * updateLobbyWindow, so every redraw shows the client's latest state.
     */
    override fun onEnable() {
        getOrCreateWindow(LOBBY_WINDOW, msgs.gameLobby)
        updateLobbyWindow()

        // Перерисовываем окно лобби при каждом его обновлении
        tetrisClient.onLobbyUpdate { game ->
            updateLobbyWindow()
        }

        // Слушаем обновления рейтинга
        tetrisClient.onStandingsUpdate { standings ->
            updateStandings(standings)
        }

        updateContentDescription(msgs.gameLobby)
    }

    private fun updateLobbyWindow() {
        // Deferring to application.enqueue makes the initial draw and every callback-driven redraw
        // modify the window on the jME update loop.
        application.enqueue {
            updateLobbyWindowThread()
        }
    }

    private fun updateLobbyWindowThread() {
        val lobbyWindow = win(LOBBY_WINDOW)
        // Clearing first makes each update a full rebuild, so repeated lobby updates replace the
        // rows instead of appending to them.
        lobbyWindow.clearChildren()

        addWindowTitle(lobbyWindow, msgs.gameLobby)

        // Информация об игре
        val currentGame=tetrisClient.currentLobbyGame()
        log.info("updateLobbyWindow, currentGame: $currentGame")

        // Проверяем на дублирующихся игроков (для отладки)
        val duplicates = checkForDuplicatePlayers(currentGame)
        // Duplicates are only logged; they are still drawn as separate rows below.
        if (duplicates.isNotEmpty()) {
            log.error("Duplicate players found in lobby: $duplicates")
        }

        if (currentGame != null) {
            addLabel(lobbyWindow, "${msgs.gameName}: ${lobbyDisplayName(currentGame, msgs.hourlyGame)}")

            // Извлекаем настройки из параметров
            val startingLevel = currentGame.parameters["startingLevel"]?.toIntOrNull() ?: AppConstants.DEFAULT_LEVEL
            val gameDurationMinutes = currentGame.parameters["gameDurationMinutes"]?.toIntOrNull() ?: AppConstants.DEFAULT_DURATION_MIN
            val useNonStandardFigures = currentGame.parameters["useNonStandardFigures"]?.toBoolean() ?: AppConstants.DEFAULT_NON_STANDARD_FIGURES
            val nextFiguresCount = currentGame.parameters["nextFiguresCount"]?.toIntOrNull() ?: AppConstants.DEFAULT_NEXT_FIGURES_COUNT

            // Example: level 3, 10 minutes, 2 next figures and non-standard figures on produces
            // "Level: 3, Duration: 10 min, Next: 2, Advanced", using the msgs labels.
            val gameSettings = "${msgs.level}: $startingLevel, " +
                    "${msgs.gameDuration}: $gameDurationMinutes ${msgs.minutes}, " +
                    "${msgs.nextFigures}: $nextFiguresCount" +
                    if (useNonStandardFigures) ", ${msgs.advancedFigures}" else ""

            addLabel(lobbyWindow, gameSettings)
            addLabel(lobbyWindow, "${msgs.players}: ${currentGame.players.size}/${currentGame.maxPlayers}")

            val playersContainer = lobbyWindow.addChild(Container())
            playersContainer.setInsets(insets(0f))
            addLabel(playersContainer, msgs.playersInGame)

            val localStore = localStore.byPrefix("tetris.games.bukazone.ru.")
            // Null when no login is stored or it is not a String; formatHeadToHead then yields
            // null, so no head-to-head text appears.
            val playerId = localStore["auth.login"] as? String
            // Each label is added at once in player order, and the nested callbacks keep a
            // reference to it to fill in the text later.
            currentGame.players.forEach { player ->
                val placeholderLabel = addLabel(playersContainer, "...")

                placeholderLabel.color = tetrisClient.getPlayerColorRgbById(player)
                placeholderLabel.outlineForReadability()

                // Lookups are sequential: the rating is requested only after the name arrives, and
                // the head-to-head only after the rating.
                tetrisClient.getPlayerNameById(player) { updatedName ->
                    log.info("update name: $updatedName")

                    // Асинхронно получаем рейтинг
                    tetrisClient.getPlayerRatingById(player) { ratingResponse ->
                        val ratingText = ratingResponse?.toString()
                        // A null rating response leaves ratingText null, which decorateName
                        // renders as "????".
                        log.info("ratingText: {}", ratingText)

                        // Получаем H2H только для других игроков (не для себя)
                        if (player != playerId) {
                            // The label change is enqueued inside this callback, so the text and
                            // colour are set on the application thread.
                            tetrisClient.getHeadToHead(player) { h2hResponse ->
                                application.enqueue {
                                    // Форматируем H2H: [5W-3L] означает 5 побед текущего игрока, 3 поражения
                                    val h2hText = formatHeadToHead(h2hResponse, playerId, player)

                                    // The star marks the lobby master, compared against the master
                                    // recorded in this snapshot of the game.
                                    placeholderLabel.text = decorateName(
                                        updatedName,
                                        ratingText,
                                        h2hText,
                                        player == currentGame.master
                                    )
                                    // Colour and outline are applied again after the text change,
                                    // not only when the placeholder was created.
                                    placeholderLabel.color = tetrisClient.getPlayerColorRgbById(player)
                                    placeholderLabel.outlineForReadability()
                                }
                            }
                        } else {
                            // Для себя H2H не показываем
                            application.enqueue {
                                placeholderLabel.text = decorateName(
                                    updatedName,
                                    ratingText,
                                    null,
                                    player == currentGame.master
                                )
                                placeholderLabel.color = tetrisClient.getPlayerColorRgbById(player)
                                placeholderLabel.outlineForReadability()
                            }
                        }
                    }
                }
            }

            // Кнопка старта игры (только для мастера лобби)
            log.info("currentGame.master: {} == playerId: {}", currentGame.master, playerId)
            // Only the player whose stored login equals the lobby master gets a start button.
            if (currentGame.master == playerId) {
                val startButton = addButton(lobbyWindow, msgs.startGame) {
                    startLobbyGame(currentGame.id)
                }

                // Проверяем достаточно ли игроков (минимум 2)
                val hasEnoughPlayers = currentGame.players.size >= 2
                // The button is disabled with fewer than two players. The background cast assumes
                // the button uses a TbtQuadBackgroundComponent, and its colour is switched to gray
                // so the disabled state is visible.
                startButton.isEnabled = hasEnoughPlayers

                // Визуально выделяем недоступную кнопку
                val background = startButton.background as TbtQuadBackgroundComponent
                if (hasEnoughPlayers) {
                    background.color = BaseAppConstants.BUTTON_COLOR_DEFAULT
                } else {
                    background.color = BaseAppConstants.UI_COLOR_GRAY_DARK
                }

                // Показываем подсказку если недостаточно игроков
                if (!hasEnoughPlayers) {
                    val hintLabel = addLabel(lobbyWindow, msgs.needMorePlayers)
                    hintLabel.color = ColorRGBA.Red
                }
            }
        }

        // The leave button is added even when there is no current game, so the screen can always
        // be exited.
        addButton(lobbyWindow, msgs.leaveLobby) {
            leaveLobby()
        }

        centerDec(lobbyWindow)
    }

    /**
     * Counts occurrences of each player id and reports those seen more than once. For example,
     * ["a","b","a"] gives ["a (2x)"]. A null game gives an empty list.
     */
    private fun checkForDuplicatePlayers(game: com.valmeza.games.lobby.GameLobby?): List<String> {
        val duplicates = mutableListOf<String>()
        if (game != null) {
            val playerCounts = mutableMapOf<String, Int>()
            game.players.forEach { player ->
                playerCounts[player] = (playerCounts[player] ?: 0) + 1
            }
            playerCounts.forEach { (player, count) ->
                if (count > 1) {
                    duplicates.add("$player (${count}x)")
                }
            }
        }
        return duplicates
    }

    private fun leaveLobby() {
        val currentGame=tetrisClient.currentLobbyGame()
        log.info("leaveLobby, game: $currentGame")
        // With no game there is nothing to leave on the server, so the state switches immediately.
        if (currentGame==null){
            switchStateFromLast(TetrisNetworkState())

            return
        }
        else {
            // The switch back to the network state is queued before the leave request, so it does
            // not wait for the server result, which is only logged.
            application.enqueue {
                switchStateFromLast(TetrisNetworkState())
            }
        }
        // The catch covers only exceptions thrown while issuing the request; failures reported
        // through the callback arrive as result == false.
        try {
            tetrisClient.leaveLobby(currentGame.id) { result ->
                log.info("leaveLobby result: $result")
                if (result) {
                    log.info("successfully leave the lobby")
                } else {
                    log.error("failed to leave lobby")
                }
            }

        } catch (ex: Exception) {
            log.error("failed to leave lobby", ex)
        }
    }


    private fun startLobbyGame(gameId: java.util.UUID) {
        tetrisClient.startGame(gameId)
    }

    private fun updateStandings(standings: Map<String, Int>) {
        // Standings updates are only logged; they do not change the window.
        log.info("Standings updated: $standings")
    }

    override fun cleanup(app: Application?) {
        super.cleanup(app)
    }

    /**
     * Форматирует H2H статистику в читаемый вид
     * Возвращает строку вида [5W-3L] где W - победы текущего игрока, L - поражения
     */
    private fun formatHeadToHead(
        response: com.valmeza.games.rating.dto.response.HeadToHeadResponse?,
        currentPlayerId: String?,
        opponentId: String?
    ): String? {
        // Returns null when there is no response, no games were played, or the local login is
        // unknown, so decorateName omits the bracket.
        if (response == null || response.totalGames == 0 || currentPlayerId == null) {
            return null
        }

        // Определяем, кто user1, а кто user2 в ответе
        val (currentPlayerWins, opponentWins) = if (response.userId1 == currentPlayerId) {
            // Any response whose userId1 is not the local player is read as having the local
            // player in the user2 slot. For example, userId1 = "bob" for local "alice" with
            // user1Wins 3 and user2Wins 5 gives "[5W-3L]".
            Pair(response.user1Wins, response.user2Wins)
        } else {
            Pair(response.user2Wins, response.user1Wins)
        }

        return "[${currentPlayerWins}W-${opponentWins}L]"
    }

    /**
     * Декорирует имя игрока с рейтингом и H2H статистикой
     * Формат: "★ Имя (1500) [5W-3L]"
     */
    private fun decorateName(name: String, rating: String?, h2h: String?, isMaster: Boolean): String {
        // Example: ("Ann", "1500", "[5W-3L]", true) gives "★ Ann (1500) [5W-3L]"; with rating null
        // and h2h null it gives "★ Ann (????)".
        val baseName = if (isMaster) "★ $name" else name
        val ratingText = rating ?: "????"
        val h2hText = if (h2h != null) " $h2h" else ""
        return "$baseName ($ratingText)$h2hText"
    }
}
