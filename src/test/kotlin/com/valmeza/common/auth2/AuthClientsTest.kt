/*
 * Drives two regular auth clients and one server client against a running auth service:
 * registering through getAuthData, reading and setting names, making and ending a friendship, then
 * logging in as a server. All three clients talk to the same service, so a name one client sets is
 * the name the others read. The order of steps matters: the friend list is checked after the
 * invite is accepted and again after unfriending.
 */
package com.valmeza.common.auth2

import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.common.store.TestLocalStore
import io.nats.client.NKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

/**
 * Needs the auth stand-in (stubs/run).
 */
class AuthClientsTest {

    @Test
    fun registerNamesFriendsAndServerLogin() {
        val env = AppEnvSettings()
        val ann = AuthRegularClient(TestLocalStore(), env.AUTH_SERVER_URL)
        val bob = AuthRegularClient(TestLocalStore(), env.AUTH_SERVER_URL)
        val token = ann.getAuthData("tetris")
        assertEquals(ann.currentUserLogin, token.login)
        // The returned seed must parse as an NKey of user type, and the JWT must have three
        // dot-separated parts.
        assertEquals(NKey.Type.USER, NKey.fromSeed(token.nkeySeed.toCharArray()).type)
        assertEquals(3, token.jwt.split(".").size)
        // Bob gets his auth data here, before he reads a name or accepts an invite below.
        bob.getAuthData("tetris")

        val name = ann.getUserName(token.login, "tetris", "ru")
        assertEquals(name.nameAuthEn, ann.getUserName(token.login, "tetris", "en").nameAuto)
        // Before a human name is set, the English auth name equals the auto name read with en, but
        // differs from the auto name read with ru.
        assertNotEquals(name.nameAuthEn, name.nameAuto)
        ann.setUserHumanName("Ann")
        assertEquals("Ann", bob.getUserName(token.login, "tetris", "en").theName())

        bob.acceptFriendInvite(ann.createFriendInvite())
        assertEquals(listOf(bob.currentUserLogin), ann.listFriends())
        bob.unfriend(token.login)
        assertEquals(emptyList<String>(), ann.listFriends())

        val server = AuthServerClient(TestLocalStore(), env.APP_ACCOUNTS_SERVER, env.AUTH_SERVER_URL, "lobby")
        // The login of a server client is server_ followed by the name it was given, so "lobby"
        // gives "server_lobby".
        assertEquals("server_lobby", server.getAuthData().login)
        assertEquals("Ann", server.getUserName(token.login, "tetris", "de").theName())
    }
}
