package com.valmeza.games.lobby

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.messages.LobbyMessage
import com.valmeza.games.lobby.service.AThreadFactory
import com.valmeza.games.lobby.service.NameGeneratorService
import io.nats.client.Subscription
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Implementation of the LobbyServer interface for managing game lobbies.
 * This class processes client requests to create, join, leave lobbies, and start games.
 * It uses NATS messaging for communication between clients and the server,
 * and NatsClient for publishing messages back to clients.
 */
class LobbyServerImpl(
    private val natsClient: NatsClient,
    private val qnamer: QNamer,
    private val minPlayers: Int,
    private val maxPlayers: Int,
    private val onGameStartCallback: (GameLobby) -> Unit,
    private val onPlayerDisconnectedCallback: (String) -> Unit = {},
    private val pingIntervalSeconds: Long = 30,
    private val playerTimeoutSeconds: Long = 90
) : LobbyServer {

    private val log = LoggerFactory.getLogger(LobbyServerImpl::class.java)

    // Subscription for client messages
    private val subscription: Subscription

    // Executor service for handling lobby operations
    private val lobbyExecutor = Executors.newSingleThreadExecutor(AThreadFactory("lobby"))

    // Scheduler for checking player ping timeouts
    private val timeoutScheduler = Executors.newSingleThreadScheduledExecutor(AThreadFactory("lobby.timeout"))

    // Map to store active lobbies by ID
    private val lobbies = mutableMapOf<UUID, GameLobby>()

    // Map to store player ping data (player ID to last ping timestamp)
    private val playerPingData = mutableMapOf<String, Long>()

    // Name generator service for lobbies
    private val nameGeneratorService = NameGeneratorService()

    // Fields used by handlers are declared above init, so they are initialized before subscribe
    // can deliver a message. The first inactivity check runs pingIntervalSeconds after
    // construction and then at that fixed rate.
    init {
        // Subscribe to client messages
        val qClientMessages = qnamer.serverListenLobbyEverything()
        SubscriptionLogger.logSubscription(qClientMessages)
        subscription = natsClient.subscribe(
            qClientMessages,
            MsgConverter.converter(LobbyMessage::class.java)
        ) { si, msg ->
            handleClientMessage(si.clientId(), msg)
        }!!

        // Schedule periodic ping timeout checks
        timeoutScheduler.scheduleAtFixedRate(
            { checkInactivePlayers() },
            pingIntervalSeconds,
            pingIntervalSeconds,
            TimeUnit.SECONDS
        )

        log.info("Lobby server initialized with subscription and timeout scheduler")
    }

    /**
     * Finds a player's lobby by searching for their player ID in lobby players lists
     * 
     * @param playerId The player ID to search for
     * @return The lobby ID if the player is found in a lobby, null otherwise
     */
    private fun findPlayerLobby(playerId: String): UUID? {
        // Linear scan over all lobbies that returns the first lobby whose players contain the id.
        // Only players is searched, not master.
        for ((lobbyId, lobby) in lobbies) {
            if (playerId in lobby.players) {
                return lobbyId
            }
        }
        return null
    }

    /**
     * Updates the last ping timestamp for a player
     * 
     * @param playerId The player ID
     */
    private fun updatePlayerPing(playerId: String) {
        playerPingData[playerId] = System.currentTimeMillis()
    }

    /**
     * Gets the last ping timestamp for a player
     * 
     * @param playerId The player ID
     * @return The timestamp of the last ping, or 0 if no ping has been recorded
     */
    private fun getPlayerLastPing(playerId: String): Long {
        // A player with no recorded ping reads as 0, which is below any threshold, so such a
        // player is timed out on the next check. Create and join record a timestamp so new members
        // start fresh.
        return playerPingData[playerId] ?: 0
    }

    /**
     * Adds initial player ping data
     * 
     * @param playerId The player ID
     */
    private fun addPlayerPingData(playerId: String) {
        playerPingData[playerId] = System.currentTimeMillis()
    }

    /**
     * Removes player ping data
     * 
     * @param playerId The player ID
     */
    private fun removePlayerPingData(playerId: String) {
        playerPingData.remove(playerId)
    }

    /**
     * Checks for players who haven't sent a ping in the last playerTimeoutSeconds
     * and removes them from their lobbies
     */
    private fun checkInactivePlayers() {
        // The check is handed to lobbyExecutor instead of running on the scheduler thread, because
        // lobbies and playerPingData are plain maps that only that single thread reads and writes.
        // Every client message is handed over the same way.
        lobbyExecutor.submit {
            try {
                log.debug("Checking for inactive players")
                val currentTime = System.currentTimeMillis()
                // With the default 90 s timeout and currentTime = 1,000,000 ms, the threshold is
                // 910,000 ms, so a player last seen at 905,000 ms is dropped. Checks run every
                // pingIntervalSeconds, so with the defaults a silent player is removed between 90
                // and 120 seconds after the last ping.
                val timeoutThreshold = currentTime - (playerTimeoutSeconds * 1000)

                // Create a copy of the lobbies map to avoid concurrent modification
                val lobbiesCopy = HashMap(lobbies)

                // Check each lobby for inactive players
                for ((lobbyId, lobby) in lobbiesCopy) {
                    // Inactive ids are gathered first and removed afterwards because
                    // handlePlayerTimeout removes from lobby.players, which the inner loop is
                    // iterating.
                    val inactivePlayers = mutableListOf<String>()

                    // Check each player in the lobby
                    for (playerId in lobby.players) {
                        val lastPingTime = getPlayerLastPing(playerId)

                        // If player hasn't pinged for the timeout period, consider them inactive
                        if (lastPingTime < timeoutThreshold) {
                            log.info("Player $playerId timed out in lobby ${lobbyId}")
                            inactivePlayers.add(playerId)
                        }
                    }

                    // Remove inactive players from the lobby
                    for (playerId in inactivePlayers) {
                        handlePlayerTimeout(playerId, lobbyId)
                    }
                }
            } catch (e: Exception) {
                log.error("Error checking for inactive players", e)
            }
        }
    }

    /**
     * Handles a player timeout by removing them from their lobby
     * 
     * @param playerId The ID of the inactive player
     * @param lobbyId The ID of the lobby
     */
    private fun handlePlayerTimeout(playerId: String, lobbyId: UUID) {
        // The copy taken for the scan can still list a lobby that an earlier timeout in the same
        // pass deleted or replaced, so the live map is read again here.
        val lobby = lobbies[lobbyId] ?: return

        // Ignore players that are no longer in the lobby
        if (!lobby.players.contains(playerId)) {
            return
        }

        // Remove player from lobby
        lobby.players.remove(playerId)
        removePlayerPingData(playerId)

        // From here the timed-out player gets LobbyLeft, remaining players get LobbyJoined, and
        // all clients get a LobbyLeft broadcast. onPlayerDisconnectedCallback is invoked only when
        // the player was not the master.
        log.info("Player $playerId timed out and was removed from lobby $lobbyId")

        // Check if the timed-out player was the master
        if (playerId == lobby.master) {
            // If no players left, delete the lobby
            if (lobby.players.isEmpty()) {
                // Cannot be null: the lobby was read from this map above on the same thread.
                val removedLobby = lobbies.remove(lobbyId)!!
                log.info("Removed empty lobby $lobbyId after master timeout")

                // Broadcast lobby left to all clients
                broadcastLobbyLeft(removedLobby, LobbyMessage.LeaveReason.DELETE)
            } else {
                // Assign new master (first player in the list)
                val newMaster = lobby.players.first()
                // The new master is whichever player comes first in players, and the map entry is
                // replaced under the same id.
                val updatedLobby = lobby.copy(master = newMaster)
                lobbies[updatedLobby.id] = updatedLobby
                log.info("Assigned new master $newMaster for lobby ${updatedLobby.id} after master timeout")

                // Notify the timed out player that they've left
                sendMessageToClient(playerId, LobbyMessage.LobbyLeft(updatedLobby, LobbyMessage.LeaveReason.TIMEOUT))

                // Notify all remaining players that the lobby has been updated
                for (pid in updatedLobby.players) {
                    sendMessageToClient(pid, LobbyMessage.LobbyJoined(updatedLobby))
                }

                // Broadcast lobby updated to all clients
                broadcastLobbyLeft(updatedLobby, LobbyMessage.LeaveReason.TIMEOUT)
            }
        } else {
            // Notify the timed out player that they've left
            sendMessageToClient(playerId, LobbyMessage.LobbyLeft(lobby, LobbyMessage.LeaveReason.TIMEOUT))

            // Notify all remaining players that the lobby has been updated
            for (pid in lobby.players) {
                sendMessageToClient(pid, LobbyMessage.LobbyJoined(lobby))
            }

            // Broadcast lobby updated to all clients
            broadcastLobbyLeft(lobby, LobbyMessage.LeaveReason.TIMEOUT)

            // Notify about player disconnection due to timeout
            onPlayerDisconnectedCallback.invoke(playerId)
        }
    }

    // Unsubscribing first stops new work from being queued, and shutdown() does not interrupt
    // tasks already queued, which still run; the maps are cleared by the last of them. Any
    // exception is logged rather than rethrown, and the executors are shut down all the same.
    override fun stop() {
        log.info("Stopping lobby server")
        try {
            subscription.unsubscribe()
            log.debug("Unsubscribed from client messages")
            lobbyExecutor.execute { lobbies.clear(); playerPingData.clear() }
            log.info("Lobby server stopped successfully")
        } catch (e: Exception) {
            log.error("Error stopping lobby server", e)
        } finally {
            lobbyExecutor.shutdown()
            log.debug("Lobby executor shutdown")
            timeoutScheduler.shutdown()
            log.debug("Timeout scheduler shutdown")
        }
    }

    /**
     * Handles incoming client messages.
     * 
     * @param clientId The ID of the client that sent the message
     * @param message The message received from the client
     */
    private fun handleClientMessage(clientId: String, message: LobbyMessage) {
        // Logging happens on the subscription thread. The handling itself is queued on
        // lobbyExecutor, so messages are processed one at a time in arrival order.
        log.info("Received message from client $clientId: $message")
        // Submit message handling to lobby executor
        lobbyExecutor.execute {
            // An exception thrown by a handler is logged by the AThreadFactory wrapper, and the
            // executor goes on with the next task on a new thread.
            when (message) {
                is LobbyMessage.CreateLobby -> handleCreateLobby(clientId, message)
                is LobbyMessage.JoinLobby -> handleJoinLobby(clientId, message)
                is LobbyMessage.LeaveLobby -> handleLeaveLobby(clientId, message)
                is LobbyMessage.StartGame -> handleStartGame(clientId, message)
                is LobbyMessage.GetLobbies -> handleGetLobbies(clientId, message)
                is LobbyMessage.LobbyPing -> handleLobbyPing(clientId, message)
                is LobbyMessage.GetMyLobby -> handleGetMyLobby(clientId, message)
                else -> log.warn("Received unexpected message type from client $clientId: ${message::class.java.simpleName}")
            }
        }
    }

    /**
     * Handles a lobby ping request from a client.
     * Updates the client's ping timestamp and sends a response.
     * 
     * @param clientId The ID of the client that sent the ping
     * @param message The ping request message
     */
    private fun handleLobbyPing(clientId: String, message: LobbyMessage.LobbyPing) {
        log.debug("Received ping from client $clientId")

        // Update the client's ping timestamp
        updatePlayerPing(clientId)
        log.debug("Updated ping timestamp for client $clientId")

        // Send a response back to the client
        sendMessageToClient(clientId, LobbyMessage.LobbyPing(clientId))
    }

    /**
     * Handles a GetMyLobby request from a client.
     * If the client is in a lobby, sends the lobby data to the client.
     * 
     * @param clientId The ID of the client that sent the request
     * @param message The GetMyLobby request message
     */
    private fun handleGetMyLobby(clientId: String, message: LobbyMessage.GetMyLobby) {
        log.debug("Received GetMyLobby from client $clientId")

        // Find the client's lobby
        val lobbyId = findPlayerLobby(clientId)

        if (lobbyId != null) {
            // Client is in a lobby, send the lobby data
            val lobby = lobbies[lobbyId]
            // A client asking for its lobby also refreshes its ping, so a reconnecting player is
            // not timed out.
            if (lobby != null) {
                // Update the client's ping timestamp
                updatePlayerPing(clientId)

                // Send the lobby to the client
                sendMessageToClient(clientId, LobbyMessage.MyLobby(lobby))
                log.debug("Sent lobby $lobbyId to client $clientId for reconnection")
                return
            }
        }

        // Client is not in any lobby or lobby not found, send null
        sendMessageToClient(clientId, LobbyMessage.MyLobby(null))
        log.debug("Client $clientId is not in any lobby")
    }


    /**
     * Handles a create lobby request from a client.
     * 
     * @param clientId The ID of the client that sent the request
     * @param message The create lobby message
     */
    private fun handleCreateLobby(clientId: String, message: LobbyMessage.CreateLobby) {
        // Generate a random name for the lobby
        val lobbyName = nameGeneratorService.generateName("en")

        // parameters is copied with toMutableMap, so the lobby gets its own map, separate from the
        // message's.
        val lobby = GameLobby(
            name = lobbyName,
            minPlayers = minPlayers,
            maxPlayers = maxPlayers,
            master = clientId,
            parameters = message.parameters.toMutableMap()
        )

        // Add the lobby to the map
        lobbies[lobby.id] = lobby

        // Track the master's ping
        addPlayerPingData(clientId)

        log.info("Client $clientId created lobby ${lobby.id}")

        // Notify the client that the lobby was created
        sendMessageToClient(clientId, LobbyMessage.LobbyCreated(lobby))

        // Notify all clients about the new lobby
        broadcastNewLobby(lobby)
    }

    /**
     * Handles a join lobby request from a client.
     * 
     * @param clientId The ID of the client that sent the request
     * @param message The join lobby message
     */
    private fun handleJoinLobby(clientId: String, message: LobbyMessage.JoinLobby) {
        val lobby = lobbies[message.lobbyId]

        if (lobby == null) {
            // Lobby not found
            sendMessageToClient(clientId, LobbyMessage.Error("Join Lobby, Lobby not found: ${message.lobbyId}"))
            return
        }

        // Check if player is already in the lobby
        if (clientId in lobby.players || clientId == lobby.master) {
            sendMessageToClient(clientId, LobbyMessage.Error("Already in this lobby"))
            return
        }

        // Check if the lobby is full
        val uniquePlayers = lobby.players.toMutableSet()
        uniquePlayers.add(clientId)

        // uniquePlayers holds the current players plus the newcomer, who is known not to be among
        // them. With maxPlayers = 4, a lobby of 4 rejects the join (5 > 4) and a lobby of 3
        // accepts it (4).
        if (uniquePlayers.size > lobby.maxPlayers) {
            sendMessageToClient(clientId, LobbyMessage.Error("Lobby is full"))
            return
        }

        // Add the player to the lobby
        lobby.players.add(clientId)

        // Track the player's ping
        addPlayerPingData(clientId)

        log.info("Client $clientId joined lobby ${lobby.id}")

        // Notify all players in the lobby
        for (pid in lobby.players) {
            sendMessageToClient(pid, LobbyMessage.LobbyJoined(lobby))
        }

        // Broadcast lobby joined to all clients
        broadcastLobbyJoined(lobby)
    }

    /**
     * Handles a leave lobby request from a client.
     * 
     * @param clientId The ID of the client that sent the request
     * @param message The leave lobby message
     */
    private fun handleLeaveLobby(clientId: String, message: LobbyMessage.LeaveLobby, reason: LobbyMessage.LeaveReason = LobbyMessage.LeaveReason.REGULAR) {
        val lobby = lobbies[message.lobbyId]

        if (lobby == null) {
            // Lobby not found
            sendMessageToClient(clientId, LobbyMessage.Error("Leave Lobby, Lobby not found: ${message.lobbyId}"))
            return
        }

        // Check if player is in the lobby
        if (clientId !in lobby.players) {
            sendMessageToClient(clientId, LobbyMessage.Error("Not in this lobby"))
            return
        }

        // Remove the player from the lobby
        lobby.players.remove(clientId)

        // Remove the player's ping data
        removePlayerPingData(clientId)

        log.info("Client $clientId left lobby ${lobby.id} with reason: $reason")

        // Check if the leaving player was the master
        if (clientId == lobby.master) {
            // If no players left, delete the lobby
            if (lobby.players.isEmpty()) {
                // Cannot be null: the lobby was just read from this map on the same thread.
                val removedLobby = lobbies.remove(lobby.id)!!
                log.info("Removed empty lobby ${lobby.id}")

                // Broadcast lobby left to all clients
                broadcastLobbyLeft(removedLobby, LobbyMessage.LeaveReason.DELETE)
            } else {
                // Assign new master (first player in the list)
                val newMaster = lobby.players.first()
                val updatedLobby = lobby.copy(master = newMaster)
                lobbies[updatedLobby.id] = updatedLobby
                log.info("Assigned new master $newMaster for lobby ${updatedLobby.id}")

                // Notify the leaving player
                sendMessageToClient(clientId, LobbyMessage.LobbyLeft(updatedLobby, reason))

                // Notify all remaining players
                for (pid in updatedLobby.players) {
                    sendMessageToClient(pid, LobbyMessage.LobbyJoined(updatedLobby))
                }

                // Broadcast lobby updated to all clients
                broadcastLobbyLeft(updatedLobby, reason)
            }
        } else {
            // Notify the leaving player
            sendMessageToClient(clientId, LobbyMessage.LobbyLeft(lobby, reason))

            // Notify all remaining players
            for (pid in lobby.players) {
                sendMessageToClient(pid, LobbyMessage.LobbyJoined(lobby))
            }

            // Broadcast lobby updated to all clients
            broadcastLobbyLeft(lobby, reason)

            // Notify about player disconnection
            onPlayerDisconnectedCallback.invoke(clientId)
        }
    }

    /**
     * Handles a start game request from a client.
     * 
     * @param clientId The ID of the client that sent the request
     * @param message The start game message
     */
    private fun handleStartGame(clientId: String, message: LobbyMessage.StartGame) {
        val lobby = lobbies[message.lobbyId]

        if (lobby == null) {
            // Lobby not found
            sendMessageToClient(clientId, LobbyMessage.Error("Start Game, Lobby not found: ${message.lobbyId}"))
            return
        }

        // Check if the player is the master
        if (clientId != lobby.master) {
            sendMessageToClient(clientId, LobbyMessage.Error("Only the master can start the game"))
            return
        }

        // Check if the game can start with the current number of players
        if (!lobby.canStart()) {
            sendMessageToClient(
                clientId, 
                LobbyMessage.Error("Cannot start the game: need between ${lobby.minPlayers} and ${lobby.maxPlayers} players")
            )
            return
        }

        // onGameStartCallback runs before the lobby is removed. If it throws, the lobby stays in
        // the map and no GameStarted broadcast goes out.
        log.info("Client $clientId started game for lobby ${lobby.id}")

        // Invoke the game start callback
        onGameStartCallback.invoke(lobby)

        // Broadcast game started to all clients
        val removedLobby = lobbies.remove(lobby.id)!!
        broadcastGameStarted(removedLobby)
    }

    /**
     * Handles a get lobbies request from a client.
     * 
     * @param clientId The ID of the client that sent the request
     * @param message The get lobbies message
     */
    private fun handleGetLobbies(clientId: String, message: LobbyMessage.GetLobbies) {
        val filter = message.filter
        val criteria = filter["criteria"]

        // Every filter entry must match. Values are compared as strings, so "isFull" and
        // "canStart" match only "true" or "false". A key not in the list is looked up in
        // lobby.parameters, where a missing key excludes the lobby. Results are ordered by player
        // count, largest first, and capped at 20.
        val filteredLobbies = if (filter.isEmpty()) {
            // Return all lobbies if no filter criteria
            lobbies.values.toList()
        } else {
            // Filter lobbies based on criteria
            lobbies.values.filter { lobby ->
                filter.entries.all { (key, value) ->
                    when (key) {
                        "isFull" -> lobby.isFull().toString() == value
                        "minPlayers" -> lobby.minPlayers.toString() == value
                        "maxPlayers" -> lobby.maxPlayers.toString() == value
                        "canStart" -> lobby.canStart().toString() == value
                        "criteria" -> true // Handle criteria separately
                        else -> lobby.parameters[key] == value
                    }
                }
            }
        }

        // Further filter by criteria (lobbyId or lobbyName containing the criteria string)
        val searchedLobbies = if (criteria != null) {
            // criteria is a case-insensitive substring match on the text of the lobby id or on its
            // name. In the entry check above it always counts as a match.
            filteredLobbies.filter { lobby ->
                lobby.id.toString().contains(criteria, ignoreCase = true) ||
                lobby.name.contains(criteria, ignoreCase = true)
            }
        } else {
            filteredLobbies
        }

        // Sort lobbies in descending order and return at most 20 of them
        val sortedLimitedLobbies = searchedLobbies.sortedByDescending { it.players.size }.take(20)

        // Send the filtered list to the client
        sendMessageToClient(clientId, LobbyMessage.LobbiesList(sortedLimitedLobbies))
    }

    /**
     * Sends a message to a client.
     * 
     * @param clientId The ID of the client to send the message to
     * @param message The message to send
     */
    private fun sendMessageToClient(clientId: String, message: LobbyMessage) {
        // Publish failures are logged and swallowed, so one unreachable client does not stop the
        // remaining notifications in a loop or the rest of the calling handler.
        try {
            val queueName = qnamer.serverSendLobby(clientId)
            natsClient.publish(queueName, message)
        } catch (e: Exception) {
            log.error("Error sending message to client $clientId", e)
        }
    }

    /**
     * Broadcasts a new lobby to all clients.
     * 
     * @param lobby The newly created lobby
     */
    private fun broadcastNewLobby(lobby: GameLobby) {
        // Broadcasts go to the single queue from clientListenLobbyAll. As with direct sends, a
        // failed publish is only logged.
        try {
            val queueName = qnamer.clientListenLobbyAll()
            natsClient.publish(queueName, LobbyMessage.LobbyCreated(lobby))
        } catch (e: Exception) {
            log.error("Error broadcasting new lobby", e)
        }
    }

    /**
     * Broadcasts a lobby joined message to all clients.
     * 
     * @param lobby The lobby that a player joined
     */
    private fun broadcastLobbyJoined(lobby: GameLobby) {
        try {
            val queueName = qnamer.clientListenLobbyAll()
            natsClient.publish(queueName, LobbyMessage.LobbyJoined(lobby))
        } catch (e: Exception) {
            log.error("Error broadcasting lobby joined", e)
        }
    }

    /**
     * Broadcasts a lobby left message to all clients.
     * 
     * @param lobby The lobby that a player left
     * @param reason The reason for leaving
     */
    private fun broadcastLobbyLeft(lobby: GameLobby, reason: LobbyMessage.LeaveReason = LobbyMessage.LeaveReason.REGULAR) {
        try {
            val queueName = qnamer.clientListenLobbyAll()
            val msg = LobbyMessage.LobbyLeft(lobby, reason)
            natsClient.publish(queueName, msg)
        } catch (e: Exception) {
            log.error("Error broadcasting lobby left", e)
        }
    }

    /**
     * Broadcasts a game started message to all clients.
     * 
     * @param lobby The lobby where the game started
     */
    private fun broadcastGameStarted(lobby: GameLobby) {
        try {
            val queueName = qnamer.clientListenLobbyAll()
            natsClient.publish(queueName, LobbyMessage.GameStarted(lobby))
        } catch (e: Exception) {
            log.error("Error broadcasting game started", e)
        }
    }
}
