/*
 * Shows a paged table of top scores for a chosen period. Enabling the state draws a loading view
 * and asks the client for up to LIMIT entries. The reply arrives in a callback that is applied on
 * the application thread through enqueue. A daemon thread runs at the same time and draws an error
 * view if no reply has been accepted after FETCH_TIMEOUT_MS. fetchGen links the reply, the
 * watchdog and later fetches: each fetch takes a new number, and any callback whose number is no
 * longer current does nothing. Player names are filled into each row later by a separate lookup.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.messages.TopScoreEntry
import com.valmeza.tetris.messages.TopScoresPeriod
import com.valmeza.tetris.ui.helpers.outlineForReadability
import com.jme3.app.Application
import com.jme3.math.ColorRGBA
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Container
import com.simsilica.lemur.component.SpringGridLayout
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Top Scores screen — таблица лучших результатов за выбранный период с постраничным выводом.
 */
class TetrisTopScoresState(private val tetrisClient: TetrisClient) : TetrisBaseState() {

    companion object {
        const val MAIN_WINDOW = "top_scores_window"

        /**
         * With PAGE_SIZE 10, a full reply of 50 entries gives at most 5 pages.
         */
        const val LIMIT = 50
        const val PAGE_SIZE = 10
        // Таймаут fetch — без него зависший запрос к серверу оставляет «Loading…»
        // навсегда.
        const val FETCH_TIMEOUT_MS = 5_000L

        val log: Logger = LoggerFactory.getLogger(TetrisTopScoresState::class.java)
    }

    /**
     * currentPeriod and currentPage outlive a single render, so the pager and the loading view
     * read them. entriesCache holds the last accepted reply, so paging redraws without a new
     * request.
     */
    private var currentPeriod = TopScoresPeriod.HOUR
    private var currentPage = 0
    private var entriesCache: List<TopScoreEntry> = emptyList()

    /** Текущее «поколение» fetch. Каждый новый fetch-запрос инкрементит. Колбэки от
     *  предыдущих fetch-ей проверяют, что их поколение совпадает с текущим, иначе
     *  они дропаются. */
    private val fetchGen = AtomicInteger(0)

    override fun onEnable() {
        val window = getOrCreateWindow(MAIN_WINDOW, msgs.topScores)
        renderLoading(window)
        fetchAndRender(window, currentPeriod)
        updateContentDescription(msgs.topScores)
    }

    /**
     * Загружает записи с сервера и рендерит. Если [period] поменялся — сбрасывает
     * страницу на 0. Параллельно ставит daemon-таймаут на [FETCH_TIMEOUT_MS]: если
     * к нему не пришёл ответ, рендерит экран «Server not accessible» вместо вечного
     * «Loading…». Explicit generation — колбэки от предыдущих вызовов этой функции
     * проверяются на актуальность и дропаются если их поколение устаревшее.
     */
    private fun fetchAndRender(window: Container, period: TopScoresPeriod) {
        // The comparison must run before currentPeriod is overwritten. onEnable passes
        // currentPeriod, so coming back to the screen keeps the page. Clicking a different tab
        // resets to page 0, while clicking the active tab refetches and keeps the page.
        val periodChanged = period != currentPeriod
        currentPeriod = period
        if (periodChanged) currentPage = 0
        renderLoading(window)

        // The number is captured in both closures below, so each closure can tell whether a newer
        // fetch has started since.
        val myGen = fetchGen.incrementAndGet()

        tetrisClient.getTopScores(period, LIMIT) { entries ->
            application.enqueue {
                if (myGen != fetchGen.get()) return@enqueue  // stale — пришёл после нового fetch
                // A second increment makes this fetch's own pending watchdog see a mismatch, so it
                // cannot replace the table with the error view.
                fetchGen.incrementAndGet()                   // инвалидируем таймаут-рендер
                entriesCache = entries
                renderPage(window, period)
            }
        }

        // Watchdog: если к [FETCH_TIMEOUT_MS] колбэк ещё не обновил generation —
        // рендерим error-экран вместо вечного «Loading…».
        val timeoutThread = Thread {
            // Only the wait happens on this thread; the check is enqueued, so it reads fetchGen in
            // order with the reply callback on the application thread.
            try { Thread.sleep(FETCH_TIMEOUT_MS) } catch (_: InterruptedException) { return@Thread }
            application.enqueue {
                if (myGen != fetchGen.get()) return@enqueue  // успел-таки ответить
                if (!isEnabled) return@enqueue               // вышел с экрана
                renderError(window, period)
            }
        }
        // As a daemon, a thread that is still sleeping does not keep the JVM running at exit.
        timeoutThread.isDaemon = true
        timeoutThread.name = "top-scores-timeout"
        timeoutThread.start()
    }

    /**
     * Always draws from entriesCache, so the pager buttons only change currentPage and call this.
     */
    private fun renderPage(window: Container, period: TopScoresPeriod) {
        renderEntries(window, period, entriesCache)
    }

    private fun renderError(window: Container, period: TopScoresPeriod) {
        window.clearChildren()
        addWindowTitle(window, msgs.topScores)
        addPeriodSwitcher(window, period)
        addLabel(window, msgs.serverNotAccessible)
        addBackButton(window)
        centerDec(window)
    }

    private fun renderLoading(window: Container) {
        window.clearChildren()
        addWindowTitle(window, msgs.topScores)
        // This uses currentPeriod rather than a parameter; fetchAndRender sets it first, so the
        // highlighted tab is the one being loaded.
        addPeriodSwitcher(window, currentPeriod)
        addLabel(window, msgs.loading)
        addBackButton(window)
        centerDec(window)
    }

    private fun renderEntries(window: Container, period: TopScoresPeriod, entries: List<TopScoreEntry>) {
        window.clearChildren()
        addWindowTitle(window, msgs.topScores)
        addPeriodSwitcher(window, period)
        if (entries.isEmpty()) {
            addLabel(window, msgs.noMatchHistory)
            addBackButton(window)
            centerDec(window)
            return
        }

        // This is ceiling division. For example, 23 entries give (23+9)/10 = 3 pages, and page
        // index 2 covers indices 20 to 22, shown as positions 21 to 23.
        val pageCount = ((entries.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
        // A newer, shorter reply can leave currentPage too high; for example, index 4 with 23
        // entries is clamped to 2.
        if (currentPage >= pageCount) currentPage = pageCount - 1
        val startIdx = currentPage * PAGE_SIZE
        val endIdx = (startIdx + PAGE_SIZE).coerceAtMost(entries.size)
        val slice = entries.subList(startIdx, endIdx)

        // Сначала показываем строку с именем-заглушкой, затем подменяем текст,
        // когда имя игрока будет получено.
        slice.forEachIndexed { idx, entry ->
            val pos = startIdx + idx + 1
            // The row is drawn at once with this fallback name, and the fallback is kept if the
            // lookup returns a blank name.
            val placeholder = displayName(entry)
            val label = addLabel(window, formatRow(pos, placeholder, entry.score))
            // Each row sends its own lookup, and the callback captures that row's label and
            // position, so answers may arrive in any order.
            tetrisClient.getPlayerNameById(entry.playerId, false) { name ->
                application.enqueue {
                    if (!isEnabled) return@enqueue
                    val finalName = name.ifBlank { placeholder }
                    // Невалидные записи помечаем красным `(?)`.
                    val suffix = if (!entry.valid) " (?)" else ""
                    label.text = formatRow(pos, finalName, entry.score) + suffix
                    label.color =
                        if (!entry.valid) ColorRGBA.Red
                        else tetrisClient.getPlayerColorRgbById(entry.playerId)
                    label.outlineForReadability()
                    // Re-centring is needed because the new text can change the label's width.
                    centerDec(window)
                }
            }
        }

        // Пагинация: показываем только если данных больше одной страницы.
        if (pageCount > 1) {
            addPagerControls(window, pageCount)
        }
        addBackButton(window)
        centerDec(window)
    }

    private fun addPagerControls(window: Container, pageCount: Int) {
        val row = window.addChild(Container(SpringGridLayout(Axis.X, Axis.Y)))
        // The handler checks the bound itself instead of relying on the button's gray look.
        val prev = addButtonWithoutInsets(row, "⇦") {
            if (currentPage > 0) {
                currentPage--
                renderPage(window, currentPeriod)
            }
        }
        // On page 1 of 3 the previous button is gray; on page 3 of 3 the next button is gray.
        if (currentPage == 0) setButtonGray(prev)
        val indicator = addLabel(row, "${currentPage + 1}/$pageCount").also { lbl ->
            lbl.outlineForReadability()
        }
        val next = addButtonWithoutInsets(row, "⇨") {
            if (currentPage + 1 < pageCount) {
                currentPage++
                renderPage(window, currentPeriod)
            }
        }
        if (currentPage + 1 >= pageCount) setButtonGray(next)
    }

    /**
     * Pads the position to two characters; for example, 3, "Ann", 120 gives " 3. Ann — 120 "
     * followed by msgs.pts.
     */
    private fun formatRow(pos: Int, name: String, score: Int): String =
        "%2d. %s — %d %s".format(pos, name, score, msgs.pts)

    private fun addPeriodSwitcher(window: Container, active: TopScoresPeriod) {
        // Draws one button per period. The when is exhaustive, so a new period also needs a label
        // here.
        TopScoresPeriod.entries.forEach { p ->
            val rawLabel = when (p) {
                TopScoresPeriod.HOUR  -> msgs.periodHour
                TopScoresPeriod.DAY   -> msgs.periodDay
                TopScoresPeriod.WEEK  -> msgs.periodWeek
                TopScoresPeriod.MONTH -> msgs.periodMonth
            }
            val btn = addButton(window, rawLabel) { fetchAndRender(window, p) }
            if (p == active) setButtonBlue(btn) // подсветка активного вкладки
        }
    }

    private fun displayName(entry: TopScoreEntry): String {
        val n = entry.playerName
        // Falls back when the name is null, blank or the literal text "null". It uses at most the
        // first 8 characters of playerId; take returns shorter ids whole.
        return if (n.isNullOrBlank() || n == "null") "Player-${entry.playerId.take(8)}" else n
    }

    private fun addBackButton(window: Container) {
        // Leaving always opens a fresh TetrisNetworkState.
        val backBtn = addButton(window, msgs.back) { switchStateFromLast(TetrisNetworkState()) }
        setButtonGray(backBtn)
    }

    /**
     * Only delegates to the base class; a watchdog thread that is still sleeping is not stopped
     * here.
     */
    override fun cleanup(app: Application?) {
        super.cleanup(app)
    }
}
