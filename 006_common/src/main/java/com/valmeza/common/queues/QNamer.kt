package com.valmeza.common.queues

class QNamer(val app:String,val myId:String="server") {
    /**
     * "sg" subjects carry client-to-server traffic and "cg" subjects carry server-to-client
     * traffic.
     */
    final val _SERVER_GAMES_ = "sg"
    final val _CLIENT_GAMES_ = "cg"
    private final val _LOBBY_ = "lobby"
    private final val _GAME_ = "game"

    fun cg():String { return "$_CLIENT_GAMES_" }
    fun cgAll():String { return "$_CLIENT_GAMES_.>" }
    fun sg():String { return "$_SERVER_GAMES_" }
    fun sgAll():String { return "$_SERVER_GAMES_.>" }


    /**
     * With app "chess" and the default myId this gives "sg.chess.lobby.server".
     */
    fun clientSendLobby():String { return "$_SERVER_GAMES_.$app.$_LOBBY_.$myId" }
    fun clientSendGame():String { return "$_SERVER_GAMES_.$app.$_GAME_.$myId" }
    fun clientListenLobby():String { return "$_CLIENT_GAMES_.$app.$_LOBBY_.$myId" }
    fun clientListenLobbyAll():String { return "$_CLIENT_GAMES_.$app.$_LOBBY_.all" }
    fun clientListenGame():String { return "$_CLIENT_GAMES_.$app.$_GAME_.$myId" }


    fun serverSendLobby(clientId:String):String { return  "$_CLIENT_GAMES_.$app.$_LOBBY_.$clientId" }
    /**
     * clientId is ignored. Every client receives on the shared "lobby.all" subject.
     */
    fun serverSendEveryLobby(clientId:String):String { return  clientListenLobbyAll() }

    /**
     * The trailing ">" wildcard matches every client id, including "all".
     */
    fun serverSendLobbyPermission():String { return  "$_CLIENT_GAMES_.$app.$_LOBBY_.>" }
    fun serverSendGame(clientId:String):String { return  "$_CLIENT_GAMES_.$app.$_GAME_.$clientId" }
    fun serverSendGamePermission():String { return  "$_CLIENT_GAMES_.$app.$_GAME_.>" }
    fun serverListenLobbyEverything():String { return "$_SERVER_GAMES_.$app.$_LOBBY_.>" }
    fun serverListenGameEverything():String { return "$_SERVER_GAMES_.$app.$_GAME_.>" }
}
