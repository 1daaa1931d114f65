/*
 * Shows a paged leaderboard of ten entries per page fetched from the client, redrawing loading,
 * error and result views into one frame. Each fetch takes a new number from a shared generation
 * counter. The reply handler and a five-second timeout thread both post work to the application
 * thread and act only if that number is still current. An accepted reply bumps the counter, so the
 * timeout then does nothing. Player names and colours arrive later for each row and update the
 * labels already drawn.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.messages.BestPlayerEntry
import com.valmeza.tetris.ui.helpers.outlineForReadability
import com.jme3.app.Application
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Container
import com.simsilica.lemur.component.SpringGridLayout
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicInteger

class TetrisBestPlayersState(private val tetrisClient: TetrisClient) : TetrisBaseState() {

  companion object {
    val log: Logger = LoggerFactory.getLogger(TetrisBestPlayersState::class.java)
    const val MAIN_WINDOW = "best_players_window"
    const val PAGE_SIZE = 10
    const val FETCH_TIMEOUT_MS = 5000L
  }

  private var currentPage = 0
  private var lastTotal = 0
  /**
   * Generation counter: starting a newer fetch makes the replies and timeouts of older fetches
   * stale.
   */
  private val fetchGen = AtomicInteger(0)

  override fun onEnable() {
    val frame = getOrCreateWindow(MAIN_WINDOW, msgs.bestPlayers)
    renderLoading(frame)
    fetchAndRender(frame, currentPage)
    updateContentDescription(msgs.bestPlayers)
  }

  private fun fetchAndRender(frame: Container, page: Int) {
    currentPage = page
    renderLoading(frame)
    val gen = fetchGen.incrementAndGet()
    // For example, page 2 starts at offset 20.
    val offset = page * PAGE_SIZE

    tetrisClient.getBestPlayers(PAGE_SIZE, offset) { reply ->
      application.enqueue {
        // A reply is dropped if another fetch started after this one.
        if (gen != fetchGen.get()) return@enqueue
        fetchGen.incrementAndGet() // consume gen so timeout doesn't also fire
        lastTotal = reply.total
        renderEntries(frame, reply.entries)
      }
    }

    Thread {
      try {
        Thread.sleep(FETCH_TIMEOUT_MS)
      } catch (ignored: InterruptedException) {
        return@Thread
      }
      // The timeout leaves the counter unchanged, so a reply that arrives after the error view
      // still replaces it, and the isEnabled check skips drawing once the state is off.
      application.enqueue {
        if (gen != fetchGen.get()) return@enqueue
        if (!isEnabled) return@enqueue
        renderError(frame)
      }
    }.apply { isDaemon = true; name = "best-players-timeout" }.start()
  }

  private fun renderLoading(frame: Container) {
    frame.clearChildren()
    addWindowTitle(frame, msgs.bestPlayers)
    addLabel(frame, msgs.loading)
    addBackButton(frame)
    centerDec(frame)
  }

  private fun renderError(frame: Container) {
    frame.clearChildren()
    addWindowTitle(frame, msgs.bestPlayers)
    addLabel(frame, msgs.serverNotAccessible)
    addBackButton(frame)
    centerDec(frame)
  }

  private fun renderEntries(frame: Container, entries: List<BestPlayerEntry>) {
    frame.clearChildren()
    addWindowTitle(frame, msgs.bestPlayers)

    // An empty list on a later page shows only the pager and back controls.
    if (entries.isEmpty() && currentPage == 0) {
      addLabel(frame, msgs.noMatchHistory)
    } else {
      for (entry in entries) {
        // take(8) also accepts ids shorter than eight characters.
        val shortId = "Player-" + entry.userId.take(8)
        val lbl = addLabel(frame, formatRow(entry, shortId))
        // Resolve the real name; keep the placeholder if the resolved name is blank.
        tetrisClient.getPlayerNameById(entry.userId, false) { resolved ->
          application.enqueue {
            if (!isEnabled) return@enqueue
            val displayName = resolved.ifBlank { shortId }
            lbl.text = formatRow(entry, displayName)
            // Apply player colour and outline for readability
            lbl.color = tetrisClient.getPlayerColorRgbById(entry.userId)
            lbl.outlineForReadability()
            // The frame is re-centered because the resolved name can change the row's width.
            centerDec(frame)
          }
        }
      }
    }

    addPagerControls(frame)
    addBackButton(frame)
    centerDec(frame)
  }

  private fun formatRow(e: BestPlayerEntry, name: String): String {
    val games = String.format(msgs.ratingGamesPlayed, e.gamesPlayed)
    // Rank 3 with rating 1500 gives " 3. Name — 1500 (...)", with the rank padded to two
    // characters.
    return String.format("%2d. %s — %d (%s)", e.rank, name, e.rating, games)
  }

  private fun addPagerControls(frame: Container) {
    // Ceiling division: a total of 25 gives 3 pages, while a total of 0 gives 0, which is raised
    // to 1, so no pager is drawn.
    val totalPages = ((lastTotal + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
    if (totalPages <= 1) return

    val row = frame.addChild(Container(SpringGridLayout(Axis.X, Axis.Y)))

    val prevBtn = addButtonWithoutInsets(row, "⇦") {
      if (currentPage > 0) fetchAndRender(frame, currentPage - 1)
    }
    // Grayed buttons stay clickable, and the range checks in the handlers stop any move to an
    // out-of-range page.
    if (currentPage == 0) setButtonGray(prevBtn)

    val pageLabel = addLabel(row, "${currentPage + 1}/$totalPages")
    pageLabel.outlineForReadability()

    val nextBtn = addButtonWithoutInsets(row, "⇨") {
      if (currentPage + 1 < totalPages) fetchAndRender(frame, currentPage + 1)
    }
    if (currentPage + 1 >= totalPages) setButtonGray(nextBtn)
  }

  private fun addBackButton(frame: Container) {
    val backButton = addButton(frame, msgs.back) {
      switchStateFromLast(TetrisNetworkState())
    }
    setButtonGray(backButton)
  }

  override fun cleanup(app: Application?) {
    super.cleanup(app)
  }
}
