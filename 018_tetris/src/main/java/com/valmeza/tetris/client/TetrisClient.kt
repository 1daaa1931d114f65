package com.valmeza.tetris.client

import com.valmeza.common.auth2.AuthRegularClient
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.queues.QNamer
import com.valmeza.common.store.LocalStore
import com.valmeza.games.lobby.GameLobby
import com.valmeza.games.lobby.LobbyClient
import com.valmeza.games.lobby.LobbyClientImpl
import com.valmeza.games.lobby.LobbyClientListener
import com.valmeza.tetris.AppConstants
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.ui.TetrisUI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import org.slf4j.LoggerFactory

/**
 * Tetris client that integrates with the game server.
 * Handles authentication, lobby management, and server communication.
 */
class TetrisClient(val store: LocalStore, private val tetrisUI: TetrisUI) : LobbyClientListener {
    private val log = LoggerFactory.getLogger(TetrisClient::class.java)
    
    private val AUTH_SERVER = "https://server.example"
    private val NATS_SERVER = "server.example:4222"
    private val AUTH_APP = "tetris"
    
    private lateinit var lobbyClient: LobbyClient
    private lateinit var qnamer: QNamer
    private lateinit var natsClient: NatsClient
    private lateinit var authClient: AuthRegularClient
    
    /**
     * This stays empty until connect has authenticated; comparisons against it before then match
     * no real player.
     */
    var playerId: String = ""
        private set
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
    
    var connected = false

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
        
        try {
            log.info("Step 1: Authorization with auth server")
            
            authClient = AuthRegularClient(store, AUTH_SERVER)
            
            val authData = authClient.getAuthData(AUTH_APP)
            log.info("Received auth data: JWT and nkeySeed")
            
            playerId = authData.login

           // The ID is cut to at most four characters, so an ID shorter than four still works;
           // "abcdef12" gives "Player-abcd", and an empty ID gives "Player-".
           playerName = "Player-${playerId.substring(0, minOf(4, playerId.length))}"
            
            log.info("Set player ID from authData.login: $playerId")
            
           qnamer = QNamer("tetris", authData.login)
            

            log.info("Step 2: Connect to NATS using JWT and nkeySeed")
            natsClient = NatsClient()
            
            val url = "nats://$NATS_SERVER"
            // On failure natsClient stays assigned while lobbyClient does not. disconnect checks
            // each separately.
            if (natsClient.connectSecure(url, authData.jwt, authData.nkeySeed)) {
                log.info("Successfully connected to NATS server using secure connection")
                
                log.info("Step 3: Initialize lobby client")
                lobbyClient = LobbyClientImpl(natsClient, qnamer, this, tetrisUI.appLang, 15L, playerId)
                val playerName_ = store["player_name"] as? String
                if (playerName_ != null && playerName_.isNotBlank()) {
                    log.info("Using player name: $playerName_")
                }
                

                // This is set only after the lobby client exists, so connected == true implies
                // lobbyClient is initialized.
                connected = true
                return true
            } else {
                log.error("Can't connect to NATS server")
                return false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            log.error("Error connecting to server", e)
            return false
        }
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
        lobbyClient.getLobbies(emptyMap<String?, String?>())
    }
    
    /**
     * Create a new lobby with the specified parameters
     */
    fun createLobby(
        name: String,
        maxPlayers: Int,
        startingLevel: Int = 0,
        gameDurationMinutes: Int = 5,
        useNonStandardFigures: Boolean = false,
        nextFiguresCount: Int = 3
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
     * @param callback Callback to receive the player name
     */
    fun getPlayerNameById(playerId: String, callback: (String) -> Unit) {
        if (playerNameCache.containsKey(playerId)) {
            // Both the check and the read use the concurrent map. No shown code removes entries,
            // so the read after a successful check finds a value.
            callback(playerNameCache[playerId]!!)
            return
        }
        
        // The callback runs on the background thread started by loadPlayerNameAsync, not on the
        // caller's thread.
        loadPlayerNameAsync(playerId) { name ->
            val fullMeName = addMePrefixIfCurrentPlayer(name, playerId)
            // This replaces the plain name that loadPlayerNameAsync cached with the "me (name)"
            // form for the current player. Later cache hits return the prefixed form.
            playerNameCache[playerId] = fullMeName
            callback(fullMeName)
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
     * Helper method to add "me" prefix if this is the current player
     * @param name Player name to process
     * @param playerId Player ID to check
     * @return Player name in the form "me (name)" if it's the current player (with localization)
     */
    private fun addMePrefixIfCurrentPlayer(name: String, playerId: String): String {
        return if (playerId == this.playerId) {
            "${tetrisUI.msgs.me} ($name)"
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
     * When the ID is already cached this returns without ever invoking the callback.
     */
    private fun loadPlayerNameAsync(playerId: String, callback: (String) -> Unit) {
        if (playerNameCache.containsKey(playerId)) {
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
    fun getALobbyClient(): LobbyClient {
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
        gameClient = TetrisGameClient(natsClient, qnamer, playerId, lobby.id, tetrisUI)
        gameClient?.subscribeToGameEvents()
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
    }


    /**
     * Register callback for when the current player joins or creates a lobby
     */
    fun onJoinedOrCreated(callback: Consumer<GameLobby>) {
        joinedOrCreatedCallback = callback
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
            
            if (isCurrentPlayerInLobby) {
                log.info("Current player is in lobby, triggering joinedOrCreated callback")
                joinedOrCreatedCallback?.accept(lobby)
            }
            
            lobbyUpdateCallbacks.forEach { it.accept(lobby) }
        }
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

            if (isCurrentPlayerInLobby) {
                log.info("Current player is in lobby, triggering joinedOrCreated callback")
                joinedOrCreatedCallback?.accept(lobby)
            }

            lobbyUpdateCallbacks.forEach { it.accept(lobby) }
        }
    }

    override fun onLobbyLeft(lobby: GameLobby) {
        log.info("Left lobby: $lobby")
        tetrisUI.enqueue {
            leaveLobbyCallback?.accept(true)
            // This is cleared after one use; each leaveLobby call sets a new callback.
            leaveLobbyCallback = null

            lobbyUpdateCallbacks.forEach { it.accept(lobby) }
        }

    }


    override fun onLobbyRemoved(lobby: GameLobby) {
        // Unlike the other lobby events, this is not passed through tetrisUI.enqueue and runs on
        // the listener's thread.
        removeLobbyCallback?.accept(lobby)
    }

    /**
     * This throws if connect has not created the lobby client.
     */
    fun currentLobbyGame(): GameLobby? = lobbyClient.currentLobby
}
