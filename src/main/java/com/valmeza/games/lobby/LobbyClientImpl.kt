/*
 * Keeps a local cache of game lobbies in step with a lobby server over NATS. Construction
 * subscribes a direct subject and a broadcast subject to one shared handler, schedules periodic
 * pings, and then asks the server which lobby this player is already in. The request methods only
 * publish a LobbyMessage. Replies arrive later on the subscription threads, where
 * handleServerMessage updates the lobbies map and currentLobby and then calls the listener. The
 * query methods read this cached state without contacting the server.
 */
package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.messages.LobbyMessage
import com.valmeza.games.lobby.service.AThreadFactory
import com.valmeza.games.lobby.service.NameGeneratorService
import io.nats.client.Subscription
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * The language "en" turns name translation off, and pingIntervalSeconds is used as both the
 * initial delay and the period. currentPlayerId is the value checked against each lobby's players
 * list.
 */
class LobbyClientImpl(
    private val natsClient: NatsClient,
    private val qnamer: QNamer,
    private val listener: LobbyClientListener,
    private val language: String = "en",
    private val pingIntervalSeconds: Long = 30,
    private val currentPlayerId: String
) : LobbyClient {
    private val log = LoggerFactory.getLogger(LobbyClientImpl::class.java)
    private val subscription: Subscription
    private val allSubscription: Subscription
    // Written on the subscription threads and read on the caller's.
    private val lobbies = ConcurrentHashMap<UUID, GameLobby>()
    /**
     * The subscription threads replace this reference and getCurrentLobby reads it on the caller's
     * thread, so volatile makes each new value visible to the caller.
     */
    @Volatile
    private var currentLobby: GameLobby? = null
    /**
     * A single thread runs the ping task, so pings never overlap: a slow ping delays the next one
     * rather than running beside it.
     */
    private val pingScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
        AThreadFactory("lobby.ping")
    )
    /**
     * Used only by translateLobbyName, and only when language is not "en".
     */
    private val nameGeneratorService = NameGeneratorService()

    init {
        // Subscribe to messages from server for this specific client
        val clientListenLobby = qnamer.clientListenLobby()
        log.info("subscribe to {}", clientListenLobby)
        SubscriptionLogger.logSubscription(clientListenLobby)
        // If subscribe returns null, the !! throws and construction fails instead of leaving the
        // field unassigned.
        subscription = natsClient.subscribe(
            clientListenLobby,
            MsgConverter.converter(LobbyMessage::class.java)
        ) { _, msg ->
            handleServerMessage(msg)
        }!!

        // Subscribe to broadcast messages from server for all clients
        val clientListenLobbyAll = qnamer.clientListenLobbyAll()
        log.info("subscribe to {}", clientListenLobbyAll);
        SubscriptionLogger.logSubscription(clientListenLobbyAll)
        // Both subjects feed the same handler, so one lobby update delivered on both subjects is
        // seen twice. The duplicate checks in handleServerMessage absorb the second copy.
        allSubscription = natsClient.subscribe(
            clientListenLobbyAll,
            MsgConverter.converter(LobbyMessage::class.java)
        ) { _, msg ->
            handleServerMessage(msg)
        }!!

        // Initialize ping scheduler
        pingScheduler.scheduleAtFixedRate(
            { sendPing() },
            pingIntervalSeconds,
            pingIntervalSeconds,
            TimeUnit.SECONDS
        )

        // Sent only after both subscriptions exist, so the server's MyLobby reply has a subscriber
        // to arrive on.
        getMyLobby()

        log.info("Lobby client initialized with subscriptions and ping scheduler")
    }

    /**
     * Exceptions are logged, not rethrown. A failure in an early step skips the later ones, but
     * the ping scheduler is shut down all the same.
     */
    override fun stop() {
        log.info("Stopping lobby client")
        try {
            // Unsubscribe from all subscriptions
            subscription.unsubscribe()
            log.debug("Unsubscribed from direct messages")

            allSubscription.unsubscribe()
            log.debug("Unsubscribed from broadcast messages")

            // Clear the lobbies map
            lobbies.clear()
            log.info("Lobby client stopped successfully")
        } catch (e: Exception) {
            log.error("Error stopping lobby client", e)
        } finally {
            // Shutdown the ping scheduler
            pingScheduler.shutdown();
            log.debug("Ping scheduler shutdown")
        }
    }

    /**
     * Like the other request methods, this returns once the message is published. The outcome
     * comes back later through handleServerMessage, and a publish failure reaches listener.onError
     * instead of being thrown.
     */
    override fun createLobby(parameters: Map<String, String>) {
        sendMessage(LobbyMessage.CreateLobby(parameters))
    }

    override fun joinLobby(lobbyId: UUID) {
        sendMessage(LobbyMessage.JoinLobby(lobbyId))
    }

    override fun leaveLobby(lobbyId: UUID) {
        sendMessage(LobbyMessage.LeaveLobby(lobbyId))
    }

    override fun startGame(lobbyId: UUID) {
        sendMessage(LobbyMessage.StartGame(lobbyId))
    }

    /**
     * The LobbiesList reply is merged into the cache. Lobbies missing from the reply are not
     * removed.
     */
    override fun getLobbies(filter: Map<String, String>) {
        sendMessage(LobbyMessage.GetLobbies(filter))
    }

    /**
     * toList copies the values, so the caller gets a snapshot that later map updates do not
     * change.
     */
    override fun getCurrentLobbies(): List<GameLobby> {
        return lobbies.values.toList()
    }

    override fun getLobby(lobbyId: UUID): GameLobby? {
        return lobbies[lobbyId]
    }

    override fun getCurrentLobby(): GameLobby? {
        return currentLobby
    }

    /**
     * sendMessage already catches its own failures, but listener.onError can still throw. An
     * exception escaping a scheduleAtFixedRate task cancels every later run, so this catch keeps
     * the pings going.
     */
    private fun sendPing() {
        try {
            log.debug("Sending ping to server")
            sendMessage(LobbyMessage.LobbyPing(currentPlayerId))
        } catch (e: Exception) {
            log.error("Error sending ping", e)
        }
    }

    /**
     * Runs inside init, so this catch stops a failing request or listener from aborting
     * construction.
     */
    private fun getMyLobby() {
        try {
            log.debug("Checking if client is already in a lobby")
            sendMessage(LobbyMessage.GetMyLobby(currentPlayerId))
        } catch (e: Exception) {
            log.error("Error getting client lobby", e)
        }
    }

    /**
     * Every outgoing message goes to the single subject from qnamer.clientSendLobby(). A failure
     * is turned into listener.onError text; for an exception with no message this reads "Error
     * sending message: null".
     */
    private fun sendMessage(message: LobbyMessage) {
        try {
            val queueName = qnamer.clientSendLobby()
            log.info("publish to {}, message: {}", queueName, message)
            natsClient.publish(queueName, message)
        } catch (e: Exception) {
            log.error("Error sending message", e)
            listener.onError("Error sending message: ${e.message}")
        }
    }

    /**
     * Cached lobbies hold translated names, and duplicate checks compare incoming lobbies with
     * them using ==. If translateName gives different output for the same name, an unchanged lobby
     * looks changed. On a translation failure the lobby keeps its original name.
     */
    private fun translateLobbyName(lobby: GameLobby): GameLobby {
        if (language == "en") {
            return lobby
        }
        try {
            val translatedName = nameGeneratorService.translateName(lobby.name, language)
            return lobby.copy(name = translatedName)
        } catch (e: Exception) {
            log.error("Error translating lobby name", e)
            return lobby
        }
    }

    /**
     * Every branch translates the incoming lobby first, so both the cache and the listener only
     * ever see translated names.
     */
    private fun handleServerMessage(message: LobbyMessage) {
        log.info("incoming message: {}", message)
        when (message) {
            is LobbyMessage.LobbyCreated -> {
                val translatedLobby = translateLobbyName(message.lobby)
                // Only the first LobbyCreated for an id is applied. A later one is dropped even if
                // its contents differ.
                if (!lobbies.containsKey(translatedLobby.id)) {
                    lobbies[translatedLobby.id] = translatedLobby
                    // currentLobby is set only when this player's id is in the players list.
                    if (translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = translatedLobby
                        log.debug("Set current lobby to {}", translatedLobby.id)
                    }
                    listener.onLobbyCreated(translatedLobby)
                } else {
                    log.debug("Ignoring duplicate LobbyCreated message for lobby {}", translatedLobby.id)
                }
            }
            is LobbyMessage.LobbyJoined -> {
                val translatedLobby = translateLobbyName(message.lobby)
                // A LobbyJoined that matches the cached entry is ignored. A new lobby, or one
                // whose players or other fields changed, replaces the entry and notifies the
                // listener again.
                val existingLobby = lobbies[translatedLobby.id]
                if (existingLobby == null) {
                    lobbies[translatedLobby.id] = translatedLobby
                    if (translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = translatedLobby
                        log.debug("Set current lobby to {}", translatedLobby.id)
                    }
                    listener.onLobbyJoined(translatedLobby)
                } else if (existingLobby != translatedLobby) {
                    lobbies[translatedLobby.id] = translatedLobby
                    if (translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = translatedLobby
                        log.debug("Set current lobby to {}", translatedLobby.id)
                    }
                    listener.onLobbyJoined(translatedLobby)
                } else {
                    log.debug("Ignoring duplicate LobbyJoined message for lobby {}", translatedLobby.id)
                }
            }
            is LobbyMessage.LobbyLeft -> {
                log.info("lobby left: {}", message.lobby.id)

                val translatedLobby = translateLobbyName(message.lobby)
                val existingLobby = lobbies[translatedLobby.id]
                // A LobbyLeft for a lobby that is not cached is ignored, so a DELETE for an
                // unknown lobby never fires onLobbyRemoved.
                if (existingLobby != null) {
                    lobbies[translatedLobby.id] = translatedLobby
                    // If another player left, the lobby still lists this player, so currentLobby
                    // stays set.
                    if (currentLobby?.id == translatedLobby.id && !translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = null
                        log.debug("Cleared current lobby as I left {}", translatedLobby.id)
                    }
                    // For a DELETE the listener gets onLobbyLeft first and then onLobbyRemoved. By
                    // the time onLobbyRemoved fires, getLobby returns null.
                    listener.onLobbyLeft(translatedLobby)

                    // Remove lobby from list only if it's being deleted
                    if (message.reason == LobbyMessage.LeaveReason.DELETE) {
                        lobbies.remove(translatedLobby.id)
                        listener.onLobbyRemoved(translatedLobby)
                    }
                } else {
                    log.debug("Ignoring duplicate LobbyLeft message for lobby {}", translatedLobby.id)
                }
            }
            is LobbyMessage.GameStarted -> {
                val translatedLobby = translateLobbyName(message.lobby)
                if (lobbies.containsKey(translatedLobby.id)) {
                    // Copies the volatile field once, so the check and both log calls see the same
                    // value.
                    val curLb = currentLobby
                    // Only this player's own lobby triggers onGameStarted. currentLobby is cleared
                    // after that callback returns.
                    if (curLb != null && curLb.id == translatedLobby.id) {
                        log.info(
                            "our game is started: {}",
                            curLb.id
                        )
                        listener.onGameStarted(translatedLobby)
                        log.debug("Cleared current lobby as game started in {}", translatedLobby.id)
                        currentLobby = null
                    }
                    log.info(
                        "some other game is started({}), our game is: {}",
                        translatedLobby.id,
                        if (curLb !=null) curLb.id else "null"
                    )
                    // Every started lobby, ours or not, leaves the cache. For our own lobby the
                    // listener gets onGameStarted and then onLobbyRemoved.
                    lobbies.remove(translatedLobby.id)
                    listener.onLobbyRemoved(translatedLobby)
                } else {
                    log.debug("Ignoring GameStarted message for non-existent lobby {}", translatedLobby.id)
                }
            }
            is LobbyMessage.LobbiesList -> {
                log.info("on lobbiesList")
                val translatedLobbies = message.lobbies.map { translateLobbyName(it) }

                // Update lobbies map only for new or changed lobbies
                translatedLobbies.forEach { lobby ->
                    val existingLobby = lobbies[lobby.id]
                    // Writes an entry only when it is missing or differs from the cached one. The
                    // listener still gets the full translated list even when nothing changed.
                    if (existingLobby == null || existingLobby != lobby) {
                        lobbies[lobby.id] = lobby
                    }
                }

                listener.onLobbiesList(translatedLobbies)
            }
            is LobbyMessage.Error -> {
                listener.onError(message.message)
            }
            is LobbyMessage.LobbyPing -> {
                // Server ping is just for connectivity check, no action needed
                log.debug("Received ping from server")
            }
            is LobbyMessage.MyLobby -> {
                val myLobby = message.lobby
                if (myLobby != null) {
                    // Client is already in a lobby
                    val translatedLobby = translateLobbyName(myLobby)
                    // Unlike LobbyJoined there is no duplicate check, so each MyLobby overwrites
                    // the entry and calls onLobbyJoined.
                    lobbies[translatedLobby.id] = translatedLobby
                    // If the returned lobby does not list this player, currentLobby keeps its
                    // previous value.
                    if (translatedLobby.players.contains(currentPlayerId)) {
                        currentLobby = translatedLobby
                        log.debug("Set current lobby to {} after reconnection", translatedLobby.id)
                    }
                    listener.onLobbyJoined(translatedLobby)
                    log.info("Reconnected to lobby: ${translatedLobby.id}")
                } else {
                    // Client is not in any lobby
                    currentLobby = null
                    log.debug("Not in any lobby")
                }
            }
            else -> {
                // Any other subtype, such as the request messages CreateLobby or JoinLobby, only
                // produces a warning.
                log.warn("Received unexpected message type: ${message::class.java.simpleName}")
            }
        }
    }
}
