/*
 * Defines the lobby protocol as one sealed message hierarchy that Jackson reads and writes
 * polymorphically. Each JSON object carries an "@class" property, and its value must match one of
 * the registered names to pick the subtype. Requests carry lobby ids, client ids or string maps,
 * while replies carry GameLobby snapshots, a list of them, or an error text. A new subtype must
 * also be added to JsonSubTypes, or Jackson cannot resolve its type id when reading.
 */
package com.valmeza.games.lobby.messages

import com.valmeza.games.lobby.GameLobby
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.UUID

/**
 * Сообщения
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonSubTypes(
    JsonSubTypes.Type(value = LobbyMessage.CreateLobby::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$CreateLobby"),
    JsonSubTypes.Type(value = LobbyMessage.JoinLobby::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$JoinLobby"),
    JsonSubTypes.Type(value = LobbyMessage.LeaveLobby::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$LeaveLobby"),
    JsonSubTypes.Type(value = LobbyMessage.StartGame::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$StartGame"),
    JsonSubTypes.Type(value = LobbyMessage.GetLobbies::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$GetLobbies"),
    JsonSubTypes.Type(value = LobbyMessage.LobbyPing::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$LobbyPing"),
    JsonSubTypes.Type(value = LobbyMessage.GetMyLobby::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$GetMyLobby"),
    JsonSubTypes.Type(value = LobbyMessage.MyLobby::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$MyLobby"),
    JsonSubTypes.Type(value = LobbyMessage.LobbyCreated::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$LobbyCreated"),
    JsonSubTypes.Type(value = LobbyMessage.LobbyJoined::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$LobbyJoined"),
    JsonSubTypes.Type(value = LobbyMessage.LobbyLeft::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$LobbyLeft"),
    JsonSubTypes.Type(value = LobbyMessage.GameStarted::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$GameStarted"),
    JsonSubTypes.Type(value = LobbyMessage.LobbiesList::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$LobbiesList"),
    JsonSubTypes.Type(value = LobbyMessage.Error::class, name = "com.valmeza.games.lobby.messages.LobbyMessage\$Error")
)
/**
 * Because the class is sealed, every subtype is declared here, so a when expression over
 * LobbyMessage can be exhaustive without an else branch.
 */
sealed class LobbyMessage {
    // Входящие сообщения
    data class CreateLobby(val parameters: Map<String, String> = emptyMap()) : LobbyMessage()
    // The lobbyId field must be a valid UUID string in the JSON, or reading the message fails.
    data class JoinLobby(val lobbyId: UUID) : LobbyMessage()
    data class LeaveLobby(val lobbyId: UUID) : LobbyMessage()
    data class StartGame(val lobbyId: UUID) : LobbyMessage()
    data class GetLobbies(val filter: Map<String, String> = emptyMap()) : LobbyMessage()
    data class LobbyPing(val clientId: String) : LobbyMessage()
    data class GetMyLobby(val clientId: String) : LobbyMessage()
    
    // Исходящие сообщения
    data class MyLobby(val lobby: GameLobby?) : LobbyMessage()
    data class LobbyCreated(val lobby: GameLobby) : LobbyMessage()
    data class LobbyJoined(val lobby: GameLobby) : LobbyMessage()
    
    /**
     * Причина ухода из лобби
     */
    enum class LeaveReason {
        /**
         * Jackson writes these constants by their names, so renaming one changes the wire format.
         */
        REGULAR,    // Обычный уход
        DELETE,     // Лобби удалено
        TIMEOUT     // Уход по таймауту
    }
    
    // Code that builds LobbyLeft without a reason gets REGULAR, so DELETE and TIMEOUT must be
    // passed explicitly.
    data class LobbyLeft(
        val lobby: GameLobby,
        val reason: LeaveReason = LeaveReason.REGULAR
    ) : LobbyMessage()
    
    data class GameStarted(val lobby: GameLobby) : LobbyMessage()
    data class LobbiesList(val lobbies: List<GameLobby>) : LobbyMessage()
    // Inside LobbyMessage, the name Error refers to this class rather than kotlin.Error.
    data class Error(val message: String) : LobbyMessage()
}
