package com.valmeza.common.queues

/**
 * Builds dot-separated subject names; with app "lobby" and default myId, clientSend2App gives
 * "s.lobby.server".
 */
class QNamer(val app: String, val myId: String = "server") {
    companion object {
        const val APP_DIRECTORY = "directory"
        const val APP_LOBBY = "lobby"

        const val _SERVER_LINE_ = "sl"
        const val _SERVER_APP_ = "s"
        const val _CLIENT_APP_ = "c"
        /**
         * Appended as a trailing wildcard token matching one or more further tokens.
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
        return ca() + "." + app + ".all"
    }

    fun serverSendApp(clientId: String):String {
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
        return sl() + "." + app + MASK_ALL
    }

    fun serverLineInWithMask(): String {
        return sl() + "." + app + ".in" + MASK_ALL
    }

    fun serverLineOutToAll(): String {
        return sl() + "." + app +".out.all"
    }

    fun serverLineOutTo(eApp: String): String {
        return sl() + "." + app +".out." + eApp
    }

    fun serverLineListenToAll(externalApp: String): String {
        return sl() + "." + externalApp +".out.all"
    }

    fun serverLineListenMine(externalApp: String): String {
        return sl() + "." + externalApp +".out." + app
    }

    /**
     * Lands on the external app's serverLineInWithMask subscription, e.g. "sl.lobby.in.directory"
     * from app "directory".
     */
    fun serverLineSendTo(externalApp: String): String {
        return sl() + "." + externalApp +".in." + app
    }

    /**
     * Keeps myId, so only the app segment changes.
     */
    fun ofApp(app:String): QNamer {
        return QNamer(app, myId)
    }

}
