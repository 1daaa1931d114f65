/*
 * Server handle that exposes only stop; createServer returns a LobbyServerImpl behind it.
 */
package com.valmeza.games.lobby

interface LobbyServer {
    fun stop()
}
