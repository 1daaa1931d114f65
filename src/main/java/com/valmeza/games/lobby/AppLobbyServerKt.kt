package com.valmeza.games.lobby

/**
 * Blocks while the server runs; returns at once if the NATS connection fails.
 */
fun main() {
    AppLobbyServer().start()
}
