package com.valmeza.tetris.client

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.LocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyClientListener
import com.valmeza.games.rating.client.RatingPlayerClient
import com.valmeza.games.rating.dto.response.HeadToHeadResponse
import com.valmeza.games.rating.dto.response.MatchHistoryResponse
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgBestPlayersList
import com.valmeza.tetris.messages.MsgGetBestPlayers
import com.valmeza.tetris.messages.MsgGetMatchReplays
import com.valmeza.tetris.messages.MsgGetServerStats
import com.valmeza.tetris.messages.MsgGetTopScores
import com.valmeza.tetris.messages.MsgMatchReplays
import com.valmeza.tetris.messages.MsgPlayerReplay
import com.valmeza.tetris.messages.MsgServerStats
import com.valmeza.tetris.messages.MsgTopScoresList
import com.valmeza.tetris.messages.TopScoreEntry
import com.valmeza.tetris.messages.TopScoresPeriod
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.math.ColorRGBA
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import kotlin.math.roundToInt
import org.slf4j.LoggerFactory

/**
 * Tetris client that integrates with the game server.
 * Handles authentication, lobby management, and server communication.
 */
class TetrisClient(val store: LocalStore, private val tetrisUI: TetrisUI, private val msgs: Messages) : LobbyClientListener {
    private val log = LoggerFactory.getLogger(TetrisClient::class.java)
    
    private val AUTH_SERVER = AppEnvSettings.instance.AUTH_SERVER_URL
    private val NATS_SERVER = AppEnvSettings.instance.NATS_SERVER_URL
    private val RATING_SERVER = AppEnvSettings.instance.RATING_SERVER_URL
    private val AUTH_APP = "tetris"
    
    private lateinit var lobbyClient: LobbyClient
    private lateinit var qnamer: QNamer
    private lateinit var natsClient: NatsClient
    private lateinit var authClient: AuthRegularClient
    private val ratingClient by lazy { RatingPlayerClient(RATING_SERVER) }
    
    /**
     * This stays empty until connect has authenticated; comparisons against it before then match
     * no real player.
     */
    var playerId: String = ""
        private set
    val myPlayerId: String get() = playerId
    private var playerName: String = "Player"
    private val playerNameCache = ConcurrentHashMap<String, String>()
    private val playerColorCache = ConcurrentHashMap<String, String>()
    private val playerShortNameCache = ConcurrentHashMap<String, String>()
    private var gameClient: TetrisGameClient? = null
    

    /**
     * These are plain lists, read inside enqueued UI work. Every registered callback stays for the
     * client's lifetime because none is ever removed.
     */
    private val lobbyUpdateCallbacks = mutableListOf<Consumer<GameLobby>>()
    private val standingsUpdateCallbacks = mutableListOf<Consumer<Map<String, Int>>>()
    private var gameStartCallback: ((TetrisGameSettings, UUID) -> Unit)? = null
    private var joinedOrCreatedCallback: Consumer<GameLobby>? = null
    private var getLobbiesCallback: Consumer<List<GameLobby>>? = null
    private var createLobbyCallback: Consumer<GameLobby>? = null
    private var removeLobbyCallback: Consumer<GameLobby>? = null
    private var joinLobbyCallback: Consumer<GameLobby>? = null
    private var leaveLobbyCallback: Consumer<Boolean>? = null
    private val lobbiesChangedListeners = CopyOnWriteArrayList<Runnable>()
    /** The lobby the joined-or-created callback was last fired for; later updates of it only redraw. */
    private var joinedLobbyId: UUID? = null
    /** Handler of the current game client; replies to requests go to replyCallbacks instead. */
    @Volatile private var appEventsHandler: ((MsgBaseTetris) -> Unit)? = null
    private val replyCallbacks = ConcurrentHashMap<String, (MsgBaseTetris) -> Unit>()

    var connected = false

    enum class ConnectionState { IDLE, CONNECTING, CONNECTED, FAILED }

    /**
     * Every change is passed on to the lobbies-changed listeners, which also show the connection.
     */
    var connectionState = ConnectionState.IDLE
        private set(value) {
            field = value
            fireLobbiesChanged()
        }

    /**
     * The lobby cache of the lobby client; empty until connected.
     */
    val currentLobbies: List<GameLobby>
        get() = if (connected) lobbyClient.getCurrentLobbies() else emptyList()

    /**
     * Connect to the server.
     */
    fun connect(): Boolean {
        // Once a connection has succeeded, repeat calls do nothing. After a failure connected
        // stays false, so connect can be retried and reassigns the lateinit fields.
        if (connected) {
            return true
        }
        log.info("Starting Tetris Client")
        log.info("=====================================================================")
        log.info("====    TETRIS CLIENT   ====")
        log.info("=====================================================================")
        connectionState = ConnectionState.CONNECTING
        
        try {
            log.info("Authorization with auth server")
            
            // The login is kept under the prefix the lobby and history screens read it from.
            authClient = AuthRegularClient(store.byPrefix("tetris.games.bukazone.ru."), AUTH_SERVER)
            
            val authData = authClient.getAuthData(AUTH_APP)
            log.info("Received auth data: JWT and nkeySeed")
            
            playerId = authData.login

           // The ID is cut to at most four characters, so an ID shorter than four still works;
           // "abcdef12" gives "Player-abcd", and an empty ID gives "Player-".
           playerName = "Player-${playerId.substring(0, minOf(4, playerId.length))}"
            
            log.info("Set player ID from authData.login: $playerId")
            
           qnamer = QNamer("tetris", authData.login)
            

            log.info("Connect to NATS using JWT and nkeySeed")
            natsClient = NatsClient()
            
            // On failure natsClient stays assigned while lobbyClient does not. disconnect checks
            // each separately.
            if (natsClient.connectSecure(NATS_SERVER, authData.jwt, authData.nkeySeed)) {
                log.info("Successfully connected to NATS server using secure connection")
                // One subscription for the whole session: game messages and request replies.
                natsClient.subscribe(qnamer.clientListenApp(), MsgConverter.converter(MsgBaseTetris::class.java)) { _, msg ->
                    onAppMessage(msg)
                }
                
                log.info("Initialize lobby client")
                lobbyClient = LobbyClientImpl(natsClient, qnamer, this, tetrisUI.appLang, 15L, playerId)
                val storedPlayerName = store["player_name"] as? String
                if (storedPlayerName != null && storedPlayerName.isNotBlank()) {
                    log.info("Using player name: $storedPlayerName")
                }
                

                // This is set only after the lobby client exists, so connected == true implies
                // lobbyClient is initialized.
                connected = true
                connectionState = ConnectionState.CONNECTED
                return true
            } else {
                log.error("Can't connect to NATS server")
                connectionState = ConnectionState.FAILED
                return false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            log.error("Error connecting to server", e)
            connectionState = ConnectionState.FAILED
            return false
        }
    }

    fun addLobbiesChangedListener(listener: Runnable) {
        lobbiesChangedListeners.add(listener)
    }

    fun removeLobbiesChangedListener(listener: Runnable) {
        lobbiesChangedListeners.remove(listener)
    }

    /**
     * Listeners run on the application thread, since they may change labels.
     */
    private fun fireLobbiesChanged() {
        tetrisUI.enqueue { lobbiesChangedListeners.forEach { it.run() } }
    }

    /**
     * Register callback for lobby updates
     */
    fun onLobbyUpdate(callback: Consumer<GameLobby>) {
        lobbyUpdateCallbacks.add(callback)
    }

    /**
     * Register callback for standings updates
     */
    fun onStandingsUpdate(callback: Consumer<Map<String, Int>>) {
        standingsUpdateCallbacks.add(callback)
    }

 

    /**
     * Set callback for game start event
     */
    fun onGameStartCallback(callback: (TetrisGameSettings, UUID) -> Unit) {
        gameStartCallback = callback
    }

    /**
     * Get list of available lobbies
     */
    fun getLobbies(callback: Consumer<List<GameLobby>>) {
        getLobbiesCallback = callback
        // An empty parameter map applies no filter. The result arrives through onLobbiesList.
        lobbyClient.getLobbies(emptyMap())
    }
    
    /**
     * Create a new lobby with the specified parameters
     */
    fun createLobby(
        name: String,
        maxPlayers: Int,
        startingLevel: Int = AppConstants.DEFAULT_LEVEL,
        gameDurationMinutes: Int = AppConstants.DEFAULT_DURATION_MIN,
        useNonStandardFigures: Boolean = AppConstants.DEFAULT_NON_STANDARD_FIGURES,
        nextFiguresCount: Int = AppConstants.DEFAULT_NEXT_FIGURES_COUNT
    ) {
        // Every parameter is sent as a string. For example, maxPlayers 4 becomes "4".
        val parameters = mapOf(
            "name" to name,
            "maxPlayers" to maxPlayers.toString(),
            "startingLevel" to startingLevel.toString(),
            "gameDurationMinutes" to gameDurationMinutes.toString(),
            "useNonStandardFigures" to useNonStandardFigures.toString(),
            "nextFiguresCount" to nextFiguresCount.toString()
        )
        lobbyClient.createLobby(parameters)
    }

    fun onJoinLobbyCallback(
        callback: Consumer<GameLobby>
    ) {
        // Only one join callback is held; a new one replaces any that is still pending.
        this.joinLobbyCallback  = callback
    }

    /**
     * Join an existing lobby
     */
    fun joinLobby(gameId: UUID) {

        lobbyClient.joinLobby(gameId)
    }
    
    /**
     * Leave the current lobby
     */
    fun leaveLobby(gameId: UUID, callback: Consumer<Boolean>) {
        this.leaveLobbyCallback = callback
        lobbyClient.leaveLobby(gameId)
    }
    
    /**
     * Start the game
     */
    fun startGame(gameId: UUID) {
        lobbyClient.startGame(gameId)
    }
    
    /**
     * Set player name
     */
    fun setPlayerName(name: String) {
        this.playerName = name
        log.info("Player name set to: $name")
        // The own entry is stored exactly as given, without the "me" prefix.
        playerNameCache[playerId] = name
    }

    /**
     * Get player name by player ID asynchronously
     * @param playerId The player ID to get the name for
     * @param withMe Whether the current player's name comes in the "me (name)" form
     * @param callback Callback to receive the player name
     */
    fun getPlayerNameById(playerId: String, withMe: Boolean = true, callback: (String) -> Unit) {
        // The cache holds the plain name; the "me (name)" form is made on each call that asks for it.
        if (playerNameCache.containsKey(playerId)) {
            // Both the check and the read use the concurrent map. No shown code removes entries,
            // so the read after a successful check finds a value.
            val name = playerNameCache[playerId]!!
            callback(if (withMe) addMePrefixIfCurrentPlayer(name, playerId) else name)
            return
        }
        
        // The callback runs on the background thread started by loadPlayerNameAsync, not on the
        // caller's thread.
        loadPlayerNameAsync(playerId) { name ->
            callback(if (withMe) addMePrefixIfCurrentPlayer(name, playerId) else name)
        }
    }

    /**
     * Get player color by player ID (sync)
     * @param playerId The player ID to get the color for
     * @return Player color or null if not available
     */
    fun getPlayerColorById(playerId: String): String? {
        return playerColorCache[playerId]
    }

    /**
     * Get player short name by player ID (sync)
     * @param playerId The player ID to get the short name for
     * @return Player short name (last word) or null if not available
     */
    fun getPlayerShortNameById(playerId: String): String? {
        return playerShortNameCache[playerId]
    }

    /**
     * Player colour by player ID (sync); a random one, kept per name, while the colour is unknown.
     */
    fun getPlayerColorRgbById(playerId: String): ColorRGBA {
        return PlayerColorService.getColorByName(playerColorCache[playerId])
    }

    /**
     * Helper method to add "me" prefix if this is the current player
     * @param name Player name to process
     * @param playerId Player ID to check
     * @return Player name in the form "me (name)" if it's the current player (with localization)
     */
    private fun addMePrefixIfCurrentPlayer(name: String, playerId: String): String {
        return if (playerId == this.playerId) {
            "${msgs.me} ($name)"
        } else {
            name
        }
    }

    /**
     * Calculate short name from full name with "me" prefix for current player
     */
    private fun calculateShortName(fullPlayerName: String, playerId: String): String {
        // If the name is in "me (name)" form, extract the real name
        val actualName = if (fullPlayerName.contains("(") && fullPlayerName.contains(")")) {
            // Extract name from "me (name)" format
            val nameInParentheses = fullPlayerName.substringAfter("(").substringBefore(")")
            // split always returns at least one element, so the fallback is never used. "me (Ann
            // Lee)" yields "Lee".
            nameInParentheses.split(" ").lastOrNull() ?: nameInParentheses
        } else {
            // Regular name processing
            fullPlayerName.split(" ").lastOrNull() ?: fullPlayerName
        }
        
        // Add "me" prefix if it's the current player with localization
        return addMePrefixIfCurrentPlayer(actualName, playerId)
    }

    /**
     * When the ID is already cached this hands the cached name to the callback and returns.
     */
    private fun loadPlayerNameAsync(playerId: String, callback: (String) -> Unit) {
        playerNameCache[playerId]?.let {
            callback(it)
            return
        }
        
        // Each uncached lookup starts its own thread. Every cache write and the callback happen on
        // that thread.
        Thread {
            try {
                // Check if authClient is initialized
                if (!::authClient.isInitialized) {
                    log.error("AuthClient not initialized")
                    // This is caught by the outer catch below, which still caches a default name
                    // and invokes the callback.
                    throw IllegalStateException("AuthClient not initialized. Call connect() first.")
                }
                
                // Get player name and color using AuthRegularClient.getUserName method
                val (realName, realColor) = try {
                    val result = authClient.getUserName(playerId, AUTH_APP, tetrisUI.appLang)
                    log.info("Got result from AuthRegularClient.getUserName: {}", result)
                    
                    // Get the name and color from the UserNameDto object
                    val name = result.theName()
                    val color = result.theColorEn()
                    log.info("Got player name: $name from UserNameDto.theName()")
                    log.info("Got player color: $color from UserNameDto.theColor()")
                    
                    Pair(name, color)
                } catch (e: Exception) {
                    log.error("Error calling getUserName method", e)
                    // Same default format as in connect: "Player-" plus up to four leading
                    // characters of the ID.
                    val defaultName = "Player-${playerId.substring(0, minOf(4, playerId.length))}"
                    Pair(defaultName, null)
                }
                
                // Cache the values
                playerNameCache[playerId] = realName
                if (realColor != null) {
                    playerColorCache[playerId] = realColor
                    log.info("Cached color for player $playerId: $realColor")
                }
                
                // Calculate and cache short name
                val shortName = calculateShortName(realName, playerId)
                playerShortNameCache[playerId] = shortName
                log.info("Cached short name for player $playerId: $shortName")
                
                // The callback receives the name without the "me" prefix.
                callback(realName)
            } catch (e: Exception) {
                log.error("Error loading player name", e)
                val defaultName = "Player-${playerId.substring(0, minOf(4, playerId.length))}"
                playerNameCache[playerId] = defaultName
                
                // Calculate and cache short name for default name
                val shortName = calculateShortName(defaultName, playerId)
                playerShortNameCache[playerId] = shortName
                
                callback(defaultName)
            }
        }.start()
    }
    /**
     * Get the lobby client
     */
    fun getLobbyClient(): LobbyClient {
        // Like the getters below, this throws UninitializedPropertyAccessException if called
        // before a successful connect.
        return lobbyClient
    }
    
    /**
     * Get the NATS client
     */
    fun getNatsClient(): NatsClient {
        return natsClient
    }
    
    /**
     * Get the QNamer instance
     */
    fun getQNamer(): QNamer {
        return qnamer
    }

    /**
     * Disconnect from the server
     */
    fun disconnect() {
        // The lateinit checks let disconnect run even if connect never got this far, avoiding
        // UninitializedPropertyAccessException.
        if (::lobbyClient.isInitialized) {
            log.info("stop lobby client")
            try {
                lobbyClient.stop()
            } catch (e: Exception) {
                log.error("Error stopping lobby client", e)
            }
        } else {
            log.info("lobby is not initialized")
        }
        
        // Disconnect game client
        gameClient?.disconnect()
        
        if (::natsClient.isInitialized) {
            natsClient.disconnect()
            log.info("Disconnected from NATS server")
        }
    }

    // Общий callback для всех ошибок в лобби
    override fun onError(message: String) {
        log.info("onError: $message")
    }

    /**
     * Callback when a game is started in a lobby
     */
    override fun onGameStarted(lobby: GameLobby) {
        log.info("Game started in lobby: $lobby")

        val gameSettings = AppConstants.extractGameSettings(lobby)
        
        // Clean up previous game client if exists
        gameClient?.disconnect()
        // The game state subscribes it once it has registered its callbacks.
        gameClient = TetrisGameClient(natsClient, qnamer, playerId, lobby.id, tetrisUI, gameStartCallback = Consumer { seed ->
            // The glass already runs with the seed taken from the lobby.
            log.info("game start confirmed by server, seed: $seed")
        })
        // The callback is deferred through tetrisUI.enqueue rather than run on the listener's
        // thread.
        tetrisUI.enqueue {
            log.info("gameStartCallback: $gameStartCallback lobby.id: ${lobby.id}")
            gameStartCallback?.invoke(gameSettings, lobby.id)
        }
    }
    
    /**
     * Get the game client
     */
    fun getGameClient(): TetrisGameClient? {
        return gameClient
    }

    // Колбек, вызываемый при получении списка лобби
    override fun onLobbiesList(lobbies: List<GameLobby>) {
        log.info("Received lobbies list: $lobbies")
        tetrisUI.enqueue {
            getLobbiesCallback?.accept(lobbies)
            // This is a one-shot callback. It is cleared after one delivery, so each getLobbies
            // call must supply its own.
            getLobbiesCallback = null
        }
        fireLobbiesChanged()
    }


    /**
     * Register callback for when the current player joins or creates a lobby
     */
    fun onJoinedOrCreated(callback: Consumer<GameLobby>) {
        joinedOrCreatedCallback = callback
        // A lobby entered before any screen listened (MyLobby after the connect at start) is
        // passed on once one does.
        tetrisUI.enqueue {
            val lobby = if (connected) lobbyClient.getCurrentLobby() else null
            if (lobby != null && joinedLobbyId != lobby.id) {
                joinedLobbyId = lobby.id
                callback.accept(lobby)
            }
        }
    }

    fun onCreateLobby(callback: Consumer<GameLobby>) {
        createLobbyCallback = callback
    }

    fun onRemoveLobby(callback: Consumer<GameLobby>) {
        removeLobbyCallback = callback
    }

    override fun onLobbyCreated(lobby: GameLobby) {
        log.info("New lobby created: $lobby")

        // Membership is decided here, with the current playerId, before the UI work is queued.
        val isCurrentPlayerInLobby = lobby.players.contains(playerId)
        log.info("Current player $playerId is in lobby: $isCurrentPlayerInLobby")
        
        tetrisUI.enqueue {
            createLobbyCallback?.accept(lobby)
            
            if (isCurrentPlayerInLobby && joinedLobbyId != lobby.id) {
                log.info("Current player is in lobby, triggering joinedOrCreated callback")
                joinedLobbyId = lobby.id
                joinedOrCreatedCallback?.accept(lobby)
            }
            
            lobbyUpdateCallbacks.forEach { it.accept(lobby) }
        }
        fireLobbiesChanged()
    }

    override fun onLobbyJoined(lobby: GameLobby) {
        log.info("Joined lobby: $lobby")
        val isCurrentPlayerInLobby = lobby.players.contains(playerId)
        log.info("Current player $playerId is in lobby: $isCurrentPlayerInLobby")
        tetrisUI.enqueue {
            // A non-null joinLobbyCallback marks a response to an explicit join.
            // onJoinLobbyCallback must be set before joinLobby, and the callback is cleared after
            // one use.
            val explicitJoinRequest = joinLobbyCallback != null
            if (explicitJoinRequest) {
                log.info("Explicit join request response")

                joinLobbyCallback?.accept(lobby)
                joinLobbyCallback = null
            }

            // Fired once per lobby entered; when others join or leave it, the lobby screen only
            // redraws through lobbyUpdateCallbacks.
            val joinedOrCreated = joinedOrCreatedCallback
            if (isCurrentPlayerInLobby && joinedLobbyId != lobby.id && joinedOrCreated != null) {
                log.info("Current player is in lobby, triggering joinedOrCreated callback")
                joinedLobbyId = lobby.id
                joinedOrCreated.accept(lobby)
            }

            lobbyUpdateCallbacks.forEach { it.accept(lobby) }
        }
        fireLobbiesChanged()
    }

    override fun onLobbyLeft(lobby: GameLobby) {
        log.info("Left lobby: $lobby")
        tetrisUI.enqueue {
            // Only the lobby this player was in, and only once the player is no longer in it.
            if (lobby.id == joinedLobbyId && !lobby.players.contains(playerId)) {
                joinedLobbyId = null
                leaveLobbyCallback?.accept(true)
                // This is cleared after one use; each leaveLobby call sets a new callback.
                leaveLobbyCallback = null
            }

            lobbyUpdateCallbacks.forEach { it.accept(lobby) }
        }
        fireLobbiesChanged()
    }


    override fun onLobbyRemoved(lobby: GameLobby) {
        // Unlike the other lobby events, this is not passed through tetrisUI.enqueue and runs on
        // the listener's thread.
        removeLobbyCallback?.accept(lobby)
        fireLobbiesChanged()
    }

    /**
     * This throws if connect has not created the lobby client.
     */
    fun currentLobbyGame(): GameLobby? = lobbyClient.getCurrentLobby()

    /**
     * Sets the handler of game messages; each new game client replaces the previous one.
     */
    fun subscribeAppEvents(handler: (MsgBaseTetris) -> Unit) {
        appEventsHandler = handler
    }

    /**
     * Replies are matched to requests by type and by what they echo (period, offset, game id);
     * a newer request of the same kind replaces an unanswered one.
     */
    private fun onAppMessage(msg: MsgBaseTetris) {
        val replyKey = when (msg) {
            is MsgServerStats -> "stats"
            is MsgTopScoresList -> "top.${msg.period}"
            is MsgBestPlayersList -> "best.${msg.offset}"
            is MsgMatchReplays -> "replays.${msg.gameId}"
            else -> {
                appEventsHandler?.invoke(msg)
                return
            }
        }
        replyCallbacks.remove(replyKey)?.invoke(msg)
    }

    private fun request(replyKey: String, msg: MsgBaseTetris, callback: (MsgBaseTetris) -> Unit) {
        replyCallbacks[replyKey] = callback
        natsClient.publish(qnamer.clientSend2App(), msg)
    }

    fun getServerStats(callback: (MsgServerStats) -> Unit) {
        request("stats", MsgGetServerStats()) { callback(it as MsgServerStats) }
    }

    fun getTopScores(period: TopScoresPeriod, limit: Int, callback: (List<TopScoreEntry>) -> Unit) {
        request("top.$period", MsgGetTopScores(period, limit)) { callback((it as MsgTopScoresList).entries) }
    }

    fun getBestPlayers(limit: Int, offset: Int, callback: (MsgBestPlayersList) -> Unit) {
        request("best.$offset", MsgGetBestPlayers(limit, offset)) { callback(it as MsgBestPlayersList) }
    }

    /**
     * Every player's replay of the match, with the server's validity flags.
     */
    fun getMatchReplays(gameId: UUID, callback: (Map<String, ByteArray>, Map<String, Boolean>) -> Unit) {
        request("replays.$gameId", MsgGetMatchReplays(gameId)) {
            val reply = it as MsgMatchReplays
            callback(reply.replays, reply.validity)
        }
    }

    fun submitReplay(gameId: UUID, replayBytes: ByteArray) {
        natsClient.publish(qnamer.clientSend2App(), MsgPlayerReplay(gameId, playerId, replayBytes))
    }

    /**
     * Runs a blocking auth or rating server call on its own thread; a failure goes to onError
     * with its message.
     */
    private fun inBackground(onError: (String) -> Unit, call: () -> Unit) {
        Thread {
            try {
                call()
            } catch (e: Exception) {
                log.error("Server call failed", e)
                onError(e.message ?: e.toString())
            }
        }.start()
    }

    /**
     * Rating on the rating server; null when the player has none or the server fails.
     */
    fun getPlayerRatingById(playerId: String, callback: (Int?) -> Unit) {
        inBackground({ callback(null) }) { callback(ratingClient.getPlayerRating(AUTH_APP, playerId).rating.roundToInt()) }
    }

    /**
     * Games of the current player (userId1) against the other one (userId2).
     */
    fun getHeadToHead(otherPlayerId: String, callback: (HeadToHeadResponse?) -> Unit) {
        inBackground({ callback(null) }) { callback(ratingClient.getHeadToHead(AUTH_APP, playerId, otherPlayerId)) }
    }

    fun getMatchHistory(userId: String, page: Int, pageSize: Int, callback: (MatchHistoryResponse?) -> Unit) {
        inBackground({ callback(null) }) { callback(ratingClient.getMatchHistory(AUTH_APP, userId, pageSize, page * pageSize)) }
    }

    /**
     * The own name as others see it, without the "me" prefix.
     */
    fun getCurrentPlayerName(callback: (String) -> Unit) {
        inBackground({}) {
            val name = authClient.getUserName(playerId, AUTH_APP, tetrisUI.appLang)
            // The own colour, which a name set in this session would otherwise keep from loading.
            name.theColorEn()?.let { playerColorCache[playerId] = it }
            callback(name.theName())
        }
    }

    fun setUserHumanName(name: String, callback: (Boolean, String?) -> Unit) {
        inBackground({ callback(false, it) }) {
            authClient.setUserHumanName(name)
            setPlayerName(name)
            playerShortNameCache[playerId] = calculateShortName(name, playerId)
            callback(true, null)
        }
    }

    fun listFriends(callback: (List<String>?, String?) -> Unit) {
        inBackground({ callback(null, it) }) { callback(authClient.listFriends(), null) }
    }

    fun unfriend(friendId: String, callback: (Boolean, String?) -> Unit) {
        inBackground({ callback(false, it) }) {
            authClient.unfriend(friendId)
            callback(true, null)
        }
    }

    fun createFriendInvite(callback: (String?, String?) -> Unit) {
        inBackground({ callback(null, it) }) { callback(authClient.createFriendInvite(), null) }
    }

    fun acceptFriendInvite(code: String, callback: (Boolean, String?) -> Unit) {
        inBackground({ callback(false, it) }) {
            authClient.acceptFriendInvite(code)
            callback(true, null)
        }
    }
}
