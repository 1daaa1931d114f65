package com.valmeza.tetris.ui.states

import com.valmeza.games.lobby.GameLobby
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.ui.helpers.lobbyDisplayName
import com.jme3.app.Application
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Container
import com.simsilica.lemur.ListBox
import com.simsilica.lemur.component.SpringGridLayout
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisNetworkLobbyListState(
    private val tetrisClient: TetrisClient,
) : TetrisBaseState() {
    private var availableLobbies: List<GameLobby> = emptyList()

    private lateinit var lobbiesListBox: ListBox<GameLobby>

    // Pager state
    private var currentPage: Int = 0

    private val cacheListener = Runnable { onCacheChanged() }

    // Generation counter to drop stale debounce callbacks
    private val pendingGen = AtomicInteger(0)

    // Muestra "Loading…" y mantenemos esto hasta primer render estable
    private var firstRenderShown = false
    private var openedAtMs = 0L

    companion object {
        val log: Logger = LoggerFactory.getLogger(TetrisNetworkLobbyListState::class.java)
        const val LOBBY_LIST_WINDOW = "lobby_list_window"

        const val STABILIZE_MS = 700L   // cada cambio de cache reinicia esta espera
        const val MAX_WAIT_MS  = 2500L  // pasado este tiempo, tras el primer render, los cambios se pintan sin esperar
        const val PAGE_SIZE = 5
    }

    override fun onEnable() {
        getOrCreateWindow(LOBBY_LIST_WINDOW, msgs.joinGame)

        openedAtMs = System.currentTimeMillis()
        firstRenderShown = false

        // Empezamos "en blanco" (Loading) para evitar el parpadeo
        availableLobbies = emptyList()
        renderLoading()

        // Escuchar cambios y forzar una actualización
        tetrisClient.addLobbiesChangedListener(cacheListener)
        // Lobbies are only requested when connected. Either way, results come back through the
        // cache listener rather than this callback.
        if (tetrisClient.connected) {
            // Pide inmediatamente; los cambios de cache que lleguen se "estabilizarán"
            tetrisClient.getLobbies {}
        }

        // Disparar el primer "estabilizador" (por si no llega nada en unos ms)
        scheduleStableRender()

        updateContentDescription(msgs.joinGame)
    }

    override fun onDisable() {
        try {
            tetrisClient.removeLobbiesChangedListener(cacheListener)
        } catch (e: Exception) {
            log.debug("failed to remove lobbies listener: {}", e.message)
        }
        // Invalidates any debounce thread still sleeping, so it cannot render after disable.
        pendingGen.incrementAndGet()
        super.onDisable()
    }

    /** Se invoca cada vez que cambia la cache. */
    private fun onCacheChanged() {
        // Si ya pasamos el máximo de espera y hubo un primer render, renderiza YA.
        if (System.currentTimeMillis() - openedAtMs >= MAX_WAIT_MS && firstRenderShown) {
            // The listener may fire off the render thread, so drawing is handed to the application
            // queue, and skipped if the state was disabled meanwhile.
            getApplication().enqueue { if (isEnabled) renderList() }
            return
        }
        // Reinicia el estabilizador para agrupar la ráfaga de cambios
        scheduleStableRender()
    }

    /** Reprograma un render "estable": si no hay cambios por STABILIZE_MS, pintamos. */
    private fun scheduleStableRender() {
        // Each call bumps the generation, so any sleeper started earlier finds a newer value and
        // skips its render. Only the last change in a burst paints, STABILIZE_MS after it arrives.
        val myGen = pendingGen.incrementAndGet()
        val thread = Thread {
            // If interrupted, the thread ends without queueing a render.
            try { Thread.sleep(STABILIZE_MS) } catch (_: InterruptedException) { return@Thread }
            getApplication().enqueue {
                // Si llegaron más cambios mientras dormíamos, cancelamos (solo mandamos la última)
                if (myGen != pendingGen.get()) return@enqueue
                // A callback that wakes after the state was disabled must not redraw a window that
                // is no longer shown.
                if (!isEnabled) return@enqueue
                renderList()
            }
        }
        // Daemon, so a pending sleep never keeps the JVM alive on exit.
        thread.isDaemon = true
        thread.name = "lobby-stable-render"
        thread.start()
    }

    private fun renderLoading() {
        val window = win(LOBBY_LIST_WINDOW)
        window.clearChildren()
        addWindowTitle(window, msgs.joinGame)
        addLabel(window, msgs.loading)
        addButton(window, msgs.cancel) { onCancel() }
            .also { setButtonGray(it) }
        centerDec(window)
    }

    private fun renderList() {
        firstRenderShown = true
        val prevEmpty = availableLobbies.isEmpty()
        availableLobbies = tetrisClient.currentLobbies

        // Si la página actual quedó fuera de rango por cambios, clampéala
        val pages = totalPages()
        // Example: 11 lobbies give 3 pages. If they drop to 6, there are 2 pages and page 2
        // becomes page 1.
        if (currentPage >= pages) currentPage = (pages - 1).coerceAtLeast(0)

        // Si antes no había datos, asegúrate de mostrar desde la 1ª página
        if (prevEmpty) currentPage = 0

        updateLobbyListWindow()
    }

    private fun totalPages(): Int =
        if (availableLobbies.isEmpty()) 1 else ((availableLobbies.size + PAGE_SIZE - 1) / PAGE_SIZE)

    private fun pageSlice(): List<GameLobby> {
        if (availableLobbies.isEmpty()) return emptyList()
        val from = currentPage * PAGE_SIZE
        // Example: page 2 of 11 lobbies gives the slice 10 until 11, a single item.
        val to = min(from + PAGE_SIZE, availableLobbies.size)
        return availableLobbies.subList(from, to)
    }

    private fun updateLobbyListWindow() {
        val lobbyListWindow = win(LOBBY_LIST_WINDOW)
        lobbyListWindow.clearChildren()
        addWindowTitle(lobbyListWindow, msgs.joinGame)

        if (availableLobbies.isEmpty()) {
            addLabel(lobbyListWindow, msgs.noLobbiesAvailable)
        } else {
            val pageItems = pageSlice()
            lobbiesListBox = createListBox(
                container = lobbyListWindow,
                items = pageItems,
                visibleItems = PAGE_SIZE,  // alto fijo de la lista en esta página
                selectedIndex = 0,
                toText = { game: GameLobby ->
                    val firstLine =
                        "${msgs.gameName}: ${lobbyDisplayName(game, msgs.hourlyGame)} (${game.players.size}/${game.maxPlayers})"
                    val startingLevel    = game.parameters["startingLevel"]?.toIntOrNull() ?: AppConstants.DEFAULT_LEVEL
                    val gameDurationMinutes = game.parameters["gameDurationMinutes"]?.toIntOrNull() ?: AppConstants.DEFAULT_DURATION_MIN
                    val useNonStandardFigures = game.parameters["useNonStandardFigures"]?.toBoolean() ?: AppConstants.DEFAULT_NON_STANDARD_FIGURES
                    val secondLine = "${msgs.level}: ${startingLevel}, ${msgs.gameDuration}: $gameDurationMinutes ${msgs.minutes}${if (useNonStandardFigures) ", ${msgs.advancedFigures}" else ""}"
                    "$firstLine\n$secondLine"
                },
                onClick = { listBox -> selectLobby(listBox.getSelectedItem()) }
            )

            addButton(lobbyListWindow, msgs.joinGame) {
                // The list box is assigned just above in this same branch, so it is initialized
                // whenever this button exists.
                val selectedLobby = lobbiesListBox.getSelectedItem()
                if (selectedLobby != null) {
                    joinLobby(selectedLobby.id)
                }
            }

            // --- Pie con pager discreto: <  (p / n)  > ---
            addPagerControls(lobbyListWindow)
        }

        addButton(lobbyListWindow, msgs.cancel) { onCancel() }
            .also { setButtonGray(it) }

        centerDec(lobbyListWindow)
    }

    private fun addPagerControls(window: Container) {
        val pages = totalPages()
        if (pages <= 1) return // en una sola página, ocultamos el pager

        val panel = window.addChild(Container(SpringGridLayout(Axis.X, Axis.Y)))
        // ◀︎ prev
        val prevBtn = addButtonWithoutInsets(panel, "⇦") {
            // The edge buttons are also disabled, but the handler keeps the index in range on its
            // own.
            if (currentPage > 0) {
                currentPage -= 1
                updateLobbyListWindow()
            }
        }
        if (currentPage == 0) {
            prevBtn.isEnabled = false
            setButtonGray(prevBtn)
        }

        // (p / n)
        addLabel(panel, "${currentPage + 1} / $pages")

        // ▶︎ next
        val nextBtn = addButtonWithoutInsets(panel, "⇨") {
            if (currentPage < pages - 1) {
                currentPage += 1
                updateLobbyListWindow()
            }
        }
        if (currentPage >= pages - 1) {
            nextBtn.isEnabled = false
            setButtonGray(nextBtn)
        }
    }

    private fun selectLobby(lobby: GameLobby?) {
        // Por ahora no necesitamos acción adicional
        // La información se muestra en la GUI
    }

    private fun joinLobby(gameId: UUID) {
        tetrisClient.joinLobby(gameId)
    }

    private fun onCancel() {
        switchStateFromLast(TetrisNetworkState())
    }

    override fun cleanup(app: Application?) {
        // Por las dudas remueve el listener si el estado se destruye
        try { tetrisClient.removeLobbiesChangedListener(cacheListener) } catch (_: Exception) {}
        // Same invalidation as in onDisable, in case cleanup runs without it.
        pendingGen.incrementAndGet()
        super.cleanup(app)
    }
}
