/*
 * Defines the closed set of directory messages, which Jackson serializes with the concrete class
 * embedded so the receiver rebuilds the exact subtype. Ping, Pong, Ping2 and Pong2 each carry
 * every earlier timestamp forward.
 */
package com.valmeza.games.directory.messages

import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Id.CLASS writes the fully qualified class name into the JSON, so renaming or moving a subclass
 * stops older payloads from decoding.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
sealed class DirectoryMessage {

	/**
	 * Hello and Bye are plain classes, so equality is by identity and two instances never compare
	 * equal.
	 */
	class Hello : DirectoryMessage()

	class Bye : DirectoryMessage()

	data class Ping(val pingTs: Long) : DirectoryMessage()

	data class Pong(val pingTs: Long, val pongTs: Long) : DirectoryMessage()

	/**
	 * Ping2 repeats Ping's pingTs and Pong's pongTs, then adds its own timestamp.
	 */
	data class Ping2(val pingTs: Long, val pongTs: Long, val ping2Ts: Long) : DirectoryMessage()

	data class Pong2(val pingTs: Long, val pongTs: Long, val ping2Ts: Long, val pong2Ts: Long) : DirectoryMessage()

	data class UserConnected(val clientId: String) : DirectoryMessage()

	data class UserDisconnected(val clientId: String) : DirectoryMessage()

	data class ServerConnected(val clientId: String) : DirectoryMessage()

	data class ServerDisconnected(val clientId: String) : DirectoryMessage()

}
