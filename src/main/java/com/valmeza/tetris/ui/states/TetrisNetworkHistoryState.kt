/*
 * Shows the logged-in player's network match history one page at a time, a details window for each
 * match, and replays for each player in a match. onEnable reads the login from local storage and
 * calls loadHistoryPage. That method shows a loading label and asks the client for a page; the
 * callback is enqueued so displayHistory renders summary buttons and pagination on the application
 * thread. A summary opens showMatchDetails, where each player's button resolves its name
 * asynchronously. Clicking a player runs onPlayReplay, which checks the disk cache first and
 * otherwise downloads the whole match's replays before launchReplay swaps this state for the
 * replay state.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.games.rating.dto.response.MatchHistoryEntryDto
import com.valmeza.games.rating.dto.response.MatchHistoryResponse
import com.valmeza.games.rating.dto.response.PlayerResultSummaryDto
import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.common.TetrisUtils
import com.valmeza.tetris.replay.ReplaySerializer
import com.valmeza.tetris.ui.helpers.outlineForReadability
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Container
import com.simsilica.lemur.component.SpringGridLayout
import java.io.ByteArrayInputStream
import java.util.Date
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * When openMatchOnEnter is non-null, its details window opens as soon as the state is enabled,
 * without waiting for the history page to arrive.
 */
class TetrisNetworkHistoryState(
    private val tetrisClient: TetrisClient,
    private val openMatchOnEnter: MatchHistoryEntryDto? = null
) : TetrisBaseState() {

    /**
     * Zero-based page index, changed only by the pagination buttons; because onEnable loads this
     * value, re-enabling the same instance returns to the last page viewed.
     */
    private var currentPage = 0
    /**
     * Null means no login is stored; otherwise it is matched against each result's userId to pick
     * the player's own row.
     */
    private var currentPlayerId: String? = null

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisNetworkHistoryState::class.java)
        const val MAIN_WINDOW = "history_window"
        /**
         * Used both as the request size and as the divisor for the page count, so both stay
         * consistent.
         */
        const val PAGE_SIZE = 10
    }

    override fun onEnable() {
        val openMatchId = openMatchOnEnter?.matchId ?: "none"
        log.info("TetrisNetworkHistoryState.onEnable (openMatchOnEnter={})", openMatchId)

        val window = getOrCreateWindow(MAIN_WINDOW, msgs.matchHistory)

        // Get current player ID from local storage
        val store = localStore.byPrefix("tetris.games.bukazone.ru.")
        // A missing or non-String value gives null, which loadHistoryPage turns into the
        // not-logged-in screen.
        currentPlayerId = store["auth.login"] as? String

        // Load match history
        loadHistoryPage(window, currentPage)

        // If an initial match is requested, immediately open its details window.
        // This makes the replay button appear right after entering the history screen.
        if (openMatchOnEnter != null) {
            showMatchDetails(openMatchOnEnter)
        }

        updateContentDescription(msgs.matchHistory)
    }

    private fun loadHistoryPage(window: Container, page: Int) {
        // Without a player id there is nothing to query, so only a message and a back button are
        // shown.
        if (currentPlayerId == null) {
            window.clearChildren()
            addLabel(window, msgs.notLoggedIn)
            addButtonGray(window, msgs.back) {
                switchStateFromLast(TetrisNetworkState())
            }
            centerDec(window)
            return
        }

        window.clearChildren()
        addLabel(window, msgs.loading)
        centerDec(window)

        // The null check above guarantees the id here; the response callback is enqueued so that
        // window changes happen on the application thread.
        tetrisClient.getMatchHistory(currentPlayerId!!, page, PAGE_SIZE) { response ->
            application.enqueue {
                displayHistory(window, response, page)
            }
        }
    }

    private fun displayHistory(window: Container, response: MatchHistoryResponse?, page: Int) {
        window.clearChildren()
        addLabel(window, msgs.matchHistory)

        // A null response is rendered exactly like an empty history, so request failures show the
        // no-history message.
        if (response == null || response.matches.isEmpty()) {
            addLabel(window, msgs.noMatchHistory)
        } else {
            // Display matches
            for (match in response.matches) {
                displayMatchSummary(window, match)
            }

            // Pagination controls
            addPaginationButtons(window, page, response.total)
        }

        addButtonGray(window, msgs.back) {
            switchStateFromLast(TetrisNetworkState())
        }
        centerDec(window)
    }

    private fun displayMatchSummary(window: Container, match: MatchHistoryEntryDto) {
        // Find current player's result
        val myResult = match.playerResults.find { it.userId == currentPlayerId }
        
        if (myResult == null) {
            log.warn("Match ${match.matchId} doesn't contain current player")
            return
        }

        // Format date in short form
        val date = Date.from(match.timestamp)
        val formattedDate = TetrisUtils.formatDate(date)
        // Formats the timestamp as 24-hour hours and minutes, for example 14:05.
        val formattedTime = String.format("%1\$tH:%1\$tM", Date.from(match.timestamp))
        
        // Format rating change
        val ratingChangeStr = if (myResult.ratingChange >= 0) {
            "+${myResult.ratingChange.toInt()}"
        } else {
            "${myResult.ratingChange.toInt()}"
        }
        
        // Position emoji
        val positionStr = when (myResult.rank) {
            1 -> "🥇"
            2 -> "🥈"
            3 -> "🥉"
            else -> "#${myResult.rank}"
        }
        
        // Create single line button: time | position score pts | rating change
        val buttonText = "$formattedTime  $positionStr ${myResult.score} ${msgs.pts}  $ratingChangeStr"
        
        val button = addButton(window, buttonText) {
            showMatchDetails(match)
        }
        
        // Apply color based on position
        when (myResult.rank) {
            1 -> button.setColor(ColorRGBA.Yellow)
            2 -> button.setColor(ColorRGBA(0.8f, 0.8f, 0.9f, 1.0f))
            3 -> button.setColor(ColorRGBA(0.8f, 0.6f, 0.4f, 1.0f))
        }
    }

    private fun showMatchDetails(match: MatchHistoryEntryDto) {
        // The window id is derived from the match id, so reopening the same match reuses one
        // window; clearChildren prevents its contents from being added twice.
        val detailsWindow = getOrCreateHiddenWindow("match_details_${match.matchId}", msgs.matchHistory)
        detailsWindow.clearChildren()

        // Date
        val date = Date.from(match.timestamp)
        val dateStr = TetrisUtils.formatDate(date)
        val timeStr = String.format("%1\$tH:%1\$tM", Date.from(match.timestamp))
        addLabel(detailsWindow, "$dateStr $timeStr")

        // Total players
        addLabel(detailsWindow, "${match.playerResults.size} ${msgs.players}")

        // All players results (sorted by rank)
        val sortedPlayers = match.playerResults.sortedBy { it.rank }
        for (playerResult in sortedPlayers) {
            displayPlayerDetail(detailsWindow, playerResult, match)
        }

        // Close button
        addButtonGray(detailsWindow, msgs.back) {
            // Returning hides only this details window and shows the main list again, which
            // hideAll below had hidden.
            hide(detailsWindow)
            show(MAIN_WINDOW, true)
            centerDec(win(MAIN_WINDOW))
        }

        // Hiding everything first leaves the details window as the only one visible.
        hideAll()
        centerDec(detailsWindow)
        show(detailsWindow)
    }

    private fun displayPlayerDetail(container: Container, playerResult: PlayerResultSummaryDto, match: MatchHistoryEntryDto) {
        // Create button immediately with "..." placeholder; text and color are filled in once the player's name resolves.
        val ratingChangeStr = if (playerResult.ratingChange >= 0) {
            "+${playerResult.ratingChange.toInt()}"
        } else {
            "${playerResult.ratingChange.toInt()}"
        }
        val positionStr = when (playerResult.rank) {
            1 -> "🥇"
            2 -> "🥈"
            3 -> "🥉"
            else -> "#${playerResult.rank}"
        }
        // The final text depends on the asynchronously resolved name, so the button starts with
        // this placeholder.
        val placeholderText = "..."

        // Clicking opens/plays the replay. Use player-specific replay artifact.
        val replayBtn = addButton(container, placeholderText) {
            // Captures this row's userId, so each button plays that player's own replay.
            onPlayReplay(match, playerResult.userId)
        }
        replayBtn.setFontSize(BaseAppConstants.FONT_INFO_TINY)

        // Resolve name async and update the button on the GL thread, then paint solid color.
        tetrisClient.getPlayerNameById(playerResult.userId, true) { displayName ->
            application.enqueue {
                val finalText = "$positionStr $displayName - ${playerResult.score} ${msgs.pts} (${ratingChangeStr}) ▶"
                replayBtn.setText(finalText)

                // Paint solid color according to rank
                val solidColor = when (playerResult.rank) {
                    1 -> ColorRGBA.Yellow
                    2 -> ColorRGBA(0.8f, 0.8f, 0.9f, 1.0f)
                    3 -> ColorRGBA(0.8f, 0.6f, 0.4f, 1.0f)
                    else -> {
                        // hashed color via client
                        tetrisClient.getPlayerColorRgbById(playerResult.userId)
                    }
                }

                // Set solid color now
                replayBtn.setColor(solidColor)
                replayBtn.outlineForReadability()

                // The text change alters the button width, so the window is recentered; it is
                // looked up by the same id that showMatchDetails created.
                centerDec(win("match_details_" + match.matchId))
            }
        }
    }

    /**
     * Handle Play Replay for a specific player in a match.
     */
    private fun onPlayReplay(match: MatchHistoryEntryDto, playerId: String) {
        log.info("onPlayReplay tapped: matchId={}, playerId={}", match.matchId, playerId)
        // Cache reads and the network request run on a separate "replay-fetch" thread; every UI
        // change is enqueued back to the application thread.
        Thread(Runnable {
            try {
                // A matchId that is not a UUID ends the attempt after a warning, and nothing is
                // launched.
                val gameId = try { UUID.fromString(match.matchId) } catch (_: Exception) {
                    log.warn("matchId is not a UUID: {}", match.matchId)
                    return@Runnable
                }

                // 1) Try disk cache first — same bytes are the server's opaque blob (gzipped
                //    ReplayData JSON), so we can decode locally and save the round trip.
                val cached = loadCachedReplay(gameId, playerId)
                if (cached != null) {
                    log.info("Replay cache hit for {}/{}", gameId, playerId)
                    // Cached entries are launched as valid because only replays not flagged
                    // invalid are ever written to the cache.
                    application.enqueue { launchReplay(cached, match, valid = true) }
                    return@Runnable
                }

                // 2) Cache miss — pull every player's replay in one call, cache the valid ones
                //    for future history viewing, and show the one we were asked for.
                log.info("Replay cache miss for {}/{}, fetching from server", gameId, playerId)
                // One call returns every player's replay. Those not flagged invalid are cached on
                // the application thread (the cache keeps no flag, and a hit counts as valid), and
                // only the requested player's replay is launched.
                tetrisClient.getMatchReplays(gameId) { replays, validity ->
                    application.enqueue {
                        // A player missing from the validity map counts as valid, so that replay
                        // is cached too.
                        for ((pid, bytes) in replays) if (validity[pid] != false) saveCachedReplay(gameId, pid, bytes)
                        val bytes = replays[playerId]
                        // If the server returned no replay for the requested player, nothing is
                        // launched, although the other replays have already been cached.
                        if (bytes == null) {
                            log.warn("No replay returned for player {} in match {} (server has {} entries)",
                                playerId, gameId, replays.size)
                            return@enqueue
                        }
                        // No explicit flag from server → assume valid.
                        val v = validity[playerId] != false
                        launchReplay(bytes, match, v)
                    }
                }
            } catch (e: Exception) {
                log.error("onPlayReplay failed", e)
            }
        }, "replay-fetch").start()
    }

    /**
     * Decompression and deserialization come first, so a corrupt blob is only logged and the
     * current screen stays as it was. Otherwise any running game state is detached, windows are
     * hidden, this state is detached, and the replay state is attached with the inverted validity
     * flag.
     */
    private fun launchReplay(gzippedJson: ByteArray, match: MatchHistoryEntryDto, valid: Boolean) {
        try {
            val json = GZIPInputStream(ByteArrayInputStream(gzippedJson))
                .bufferedReader().use { it.readText() }
            val replayData = ReplaySerializer().deserialize(json)
            stateManager.getState(TetrisGameStateBase::class.java)?.let { detachState(it) }
            hideAll()
            detachState(this)
            attachState(TetrisNetworkHistoryReplayState(replayData, !valid, tetrisClient, match))
        } catch (e: Exception) {
            log.error("Failed to open replay", e)
        }
    }

    /**
     * One file per match and player, e.g. "replay-cache/<uuid>_<playerId>".
     */
    private fun cacheKey(gameId: UUID, playerId: String) = "replay-cache/${gameId}_$playerId"

    private fun loadCachedReplay(gameId: UUID, playerId: String): ByteArray? {
        return try {
            val key = cacheKey(gameId, playerId)
            // Any read failure returns null, which the caller treats as a cache miss and fetches
            // from the server.
            if (localStore.isExistsFile(key)) localStore.loadFileBinary(key) else null
        } catch (e: Exception) {
            log.warn("Replay cache read failed", e); null
        }
    }

    private fun saveCachedReplay(gameId: UUID, playerId: String, bytes: ByteArray) {
        try {
            // Write failures are only logged; the replay still launches from the downloaded bytes.
            localStore.saveFileBinary(cacheKey(gameId, playerId), bytes)
        } catch (e: Exception) {
            log.warn("Replay cache write failed", e)
        }
    }

    private fun addPaginationButtons(window: Container, page: Int, total: Int) {
        // Ceiling division: total 25 gives (25 + 9) / 10 = 3 pages, and total 0 gives 0 pages.
        val totalPages = (total + PAGE_SIZE - 1) / PAGE_SIZE

        // With one page or none, no pagination controls are added.
        if (totalPages <= 1) return

        val paginationPanel = window.addChild(Container(SpringGridLayout(Axis.X, Axis.Y)))

        // Previous button
        val prevButton = addButtonWithoutInsets(paginationPanel, "⇦") {
            // Uses the page captured when the controls were built, which matches currentPage
            // because the controls are rebuilt on every load.
            if (page > 0) {
                currentPage = page - 1
                loadHistoryPage(win(MAIN_WINDOW), currentPage)
            }
        }

        // On the first page the previous button is disabled and grayed, in addition to the guard
        // in its handler.
        if (page == 0) {
            prevButton.isEnabled = false
            setButtonGray(prevButton)
        }

        // Page indicator
        addLabel(paginationPanel, "${page + 1} / $totalPages")

        // Next button
        val nextButton = addButtonWithoutInsets(paginationPanel, "⇨") {
            if (page < totalPages - 1) {
                currentPage = page + 1
                loadHistoryPage(win(MAIN_WINDOW), currentPage)
            }
        }

        // On the last page the next button is disabled the same way as previous is on the first
        // page.
        if (page >= totalPages - 1) {
            nextButton.isEnabled = false
            setButtonGray(nextButton)
        }
    }

}
