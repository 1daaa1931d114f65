/*
 * Builds dot-separated names from a fixed prefix, the app name and an id, so that each name one
 * side sends to matches a name or ".>" mask the other side listens on. For example, clientSend2App
 * "s.lobby.server" falls under serverListenAppMask "s.lobby.>". The "sl" names link apps:
 * serverLineOutTo(eApp) on one namer equals serverLineListenMine(app) on a namer built by
 * ofApp(eApp). The "sg"/"cg" names split the same scheme into lobby and game branches.
 */
package com.valmeza.common.queues

/**
 * The app and myId values are fixed per instance, and every name below is built from them; ofApp
 * gives a namer for another app that keeps the same myId.
 */
class QNamer(val app: String, val myId: String = "server") {
    companion object {
        const val APP_DIRECTORY = "directory"
        const val APP_LOBBY = "lobby"

        const val _SERVER_LINE_ = "sl"
        const val _SERVER_APP_ = "s"
        const val _CLIENT_APP_ = "c"
        /**
         * Starts with its own dot, so it is appended straight after the last token: app "lobby"
         * gives "c.lobby.>".
         */
        const val MASK_ALL = ".>"
    }

    fun ca(): String {
        return _CLIENT_APP_
    }

    fun sa(): String {
        return _SERVER_APP_
    }

    fun sl(): String {
        return _SERVER_LINE_
    }

    //s.<gameId>.xxxx
    fun clientSend2App():String {
        return sa() + "." + app + "." + myId
    }

    //c.<gameId>.xxxx
    fun clientListenApp(): String  {
        return ca() + "." + app + "." + myId
    }

    fun clientListenAppAll(): String {
        // Uses the literal token "all", so serverSendApp("all") builds this same name.
        return ca() + "." + app + ".all"
    }

    fun serverSendApp(clientId: String):String {
       // Equals clientListenApp of the client whose myId is clientId.
       return ca() + "." + app + "." + clientId
    }

    fun serverSendAppMask(): String  {
        return ca() + "." + app + MASK_ALL
    }

    fun serverListenAppMask(): String {
        return sa() + "." + app + MASK_ALL
    }

    fun serverLine(): String {
        return sl() + MASK_ALL
    }

    fun serverLineSendToTemplate(): String {
        // Covers both the "in" and "out" branches of this app's server line.
        return sl() + "." + app + MASK_ALL
    }

    fun serverLineInWithMask(): String {
        return sl() + "." + app + ".in" + MASK_ALL
    }

    fun serverLineOutToAll(): String {
        return sl() + "." + app +".out.all"
    }

    fun serverLineOutTo(eApp: String): String {
        // Equals serverLineListenMine(app) called on a namer whose app is eApp.
        return sl() + "." + app +".out." + eApp
    }

    fun serverLineListenToAll(externalApp: String): String {
        return sl() + "." + externalApp +".out.all"
    }

    fun serverLineListenMine(externalApp: String): String {
        return sl() + "." + externalApp +".out." + app
    }

    fun serverLineSendTo(externalApp: String): String {
        // Lands under serverLineInWithMask of a namer whose app is externalApp.
        return sl() + "." + externalApp +".in." + app
    }

    fun ofApp(app:String): QNamer {
        return QNamer(app, myId)
    }


    /**
     * The "sg"/"cg" prefixes differ from "s"/"c", so game and lobby names never match the plain
     * app masks above.
     */
    final val _SERVER_GAMES_ = "sg"
    final val _CLIENT_GAMES_ = "cg"
    private final val _LOBBY_ = "lobby"
    private final val _GAME_ = "game"

    fun cg():String { return "$_CLIENT_GAMES_" }
    fun cgAll():String { return "$_CLIENT_GAMES_.>" }
    fun sg():String { return "$_SERVER_GAMES_" }
    fun sgAll():String { return "$_SERVER_GAMES_.>" }


    fun clientSendLobby():String { return "$_SERVER_GAMES_.$app.$_LOBBY_.$myId" }
    fun clientSendGame():String { return "$_SERVER_GAMES_.$app.$_GAME_.$myId" }
    fun clientListenLobby():String { return "$_CLIENT_GAMES_.$app.$_LOBBY_.$myId" }
    fun clientListenLobbyAll():String { return "$_CLIENT_GAMES_.$app.$_LOBBY_.all" }
    fun clientListenGame():String { return "$_CLIENT_GAMES_.$app.$_GAME_.$myId" }


    fun serverSendLobby(clientId:String):String { return  "$_CLIENT_GAMES_.$app.$_LOBBY_.$clientId" }
    /**
     * clientId is ignored; this returns the lobby name shared by all clients.
     */
    fun serverSendEveryLobby(clientId:String):String { return  clientListenLobbyAll() }

    /**
     * The mask covers every client id under the lobby branch, matching each serverSendLobby
     * result.
     */
    fun serverSendLobbyPermission():String { return  "$_CLIENT_GAMES_.$app.$_LOBBY_.>" }
    fun serverSendGame(clientId:String):String { return  "$_CLIENT_GAMES_.$app.$_GAME_.$clientId" }
    fun serverSendGamePermission():String { return  "$_CLIENT_GAMES_.$app.$_GAME_.>" }
    fun serverListenLobbyEverything():String { return "$_SERVER_GAMES_.$app.$_LOBBY_.>" }
    fun serverListenGameEverything():String { return "$_SERVER_GAMES_.$app.$_GAME_.>" }
}
