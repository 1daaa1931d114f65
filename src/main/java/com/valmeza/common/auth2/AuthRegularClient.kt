/*
 * Talks to the auth server on behalf of one local player whose login and password live in the
 * LocalStore under auth.login and auth.password. getAuthData logs in with them, stores the
 * returned nkey seed and JWT, and if there are no stored credentials or the login fails, registers
 * a random user and tries once more. The user and friend calls read the stored credentials, build
 * the X-User-ID, X-User-Password and X-Application headers, call getAuthData, then send their
 * request. translateName works offline, mapping the parts of an automatic name through the
 * playername message block registered at construction.
 */
package com.valmeza.common.auth2

import com.valmeza.common.auth2.constants.NameGeneratorConstants
import com.valmeza.common.auth2.dto.dto.UserNameDto
import com.valmeza.common.auth2.dto.dto.UserTokenDto
import com.valmeza.common.auth2.dto.msg.ClientRegister
import com.valmeza.common.auth2.dto.v2.V2BukaUserDto
import com.valmeza.common.auth2.dto.v2.V2NameDto
import com.valmeza.common.auth2.dto.v2.V2UserNameDto
import com.valmeza.common.auth2.dto.v2.V2UserTokenDto
import com.valmeza.common.locales.MessagesService
import com.valmeza.common.store.LocalStore
import org.slf4j.LoggerFactory
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * apps is joined with commas into the X-Application header of every user request, and it is copied
 * into the token that getAuthData returns.
 */
class AuthRegularClient(val store: LocalStore,
                       authServer: String,
                       val messages: MessagesService,
                       val apps: List<String>,
                       private val alwaysFetchToken: Boolean = true) : AuthCommonClient(authServer) {

    /**
     * With no apps given, buildUserHeaders sends an empty X-Application header.
     */
    constructor(store: LocalStore, authServer: String) : this(store, authServer, MessagesService(), emptyList())

    val log = LoggerFactory.getLogger(AuthRegularClient::class.java)

    init {
        // translateName reads this block by the same key, so it must be registered before any
        // translation.
        this.messages.addBlock("messages/playername", NameGeneratorConstants.BLOCK_SUBJECTS);
    }

    /**
     * Throws when the store has no String under auth.login, so on a fresh store the user calls
     * below throw here, before their getAuthData call could register anyone.
     */
    val currentUserLogin: String
        get() = store.get("auth.login") as? String
            ?: throw RuntimeException("User not logged in")

    val currentUserPassword: String
        get() = store.get("auth.password") as? String
            ?: throw RuntimeException("User password not found")

    /**
     * Recursion is at most two levels deep. On the second pass a successful login returns
     * normally; a second failure registers yet another random user, stores and saves it, and only
     * then throws.
     */
    fun getAuthData(secondTry:Boolean=false) : V2UserTokenDto {
        // Проверка авторизации
        var login = store.get("auth.login")
        var password = store.get("auth.password")
        // The null checks are covered by the is checks; a value of another type counts as not
        // logged in and leads to registration.
        if (login != null && login is String
            && password != null && password is String) {
            log.info("login detected proceed login")

            // Попытка авторизации
            try {
                // Аутентификация пользователя через V2 API
                val headers = buildUserHeaders(login, password)

                // The credentials go in headers, and the body is empty.
                val userToken = makeCallWithHeaders<V2UserTokenDto>(
                    method = "GET",
                    token = "YOUR_CLIENT_KEY",
                    url = "/api/client/login",
                    headers = headers,
                    body = "",
                )

                // Успешная аутентификация
                log.info("Authentication successful, token received")

                // The token is put into the store but not saved here; only the registration path
                // below calls save.
                store.put("auth.nkey", userToken.nkeySeed)
                store.put("auth.jwt", userToken.jwt)
                // The apps come from this client, not from the server reply, and the login is the
                // stored one.
                return V2UserTokenDto(apps, userToken.nkeySeed, userToken.jwt, login)

            }catch (e: RuntimeException) {
                log.error("Authentication failed: ${e.message}", e)
            }
        }

        // пользователь не аутентифицирован, регистрируем
        log.info("register random user")
        // Both values are fresh random UUID strings, so a new user shares nothing with an earlier
        // one.
        login = UUID.randomUUID().toString()
        password = UUID.randomUUID().toString()

        // The registered user is only logged; the next login uses the login and password generated
        // above.
        val user = register(ClientRegister(login, null, password))
        log.info("new user is $user")

        store.put("auth.login", login)
        store.put("auth.password", password)

        // The credentials are saved before the retry, so they persist even if the retry throws.
        store.save()

        if (secondTry) {
            log.error("second try, still not ok")
            throw RuntimeException("Authentication failed")
        }

        log.info("try to authenticate again")

        // пробуем аутентифицировать снова
        return getAuthData(true)
    }

    /**
     * The token of the stored user (registered first when there is none) for one app.
     */
    fun getAuthData(app: String): UserTokenDto {
        // This may register a new user first; only the app name differs from the shared token.
        val token = getAuthData()
        return UserTokenDto(app, token.nkeySeed, token.jwt, token.login)
    }

    /**
     * Display name of a user in the given language; the colour comes with it in English.
     */
    fun getUserName(userId: String, app: String, lang: String): UserNameDto {
        // The user id is URL-encoded into the path, and lang is appended unencoded. For "en" no
        // query is added, so "de" gives "...?lang=de" while "en" gives the bare path.
        val url = URL_CLIENT_USER_NAME.format(URLEncoder.encode(userId, StandardCharsets.UTF_8))
        return makeCallWithHeaders(
            method = "GET",
            token = "YOUR_CLIENT_KEY",
            url = if (lang != "en") "$url?lang=$lang" else url,
            headers = buildUserHeaders(currentUserLogin, currentUserPassword) + ("X-Application" to app)
        )
    }

    /**
     * The request is sent without user headers; only the client key identifies the caller.
     */
    fun register(register: ClientRegister): V2BukaUserDto {
        return makeCall(
            method = "POST",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/register",
            body = register
        )
    }

    /**
     * This is a raw text call with no headers, and it needs no stored credentials.
     */
    fun ping() : String  {
        return makeTextCallWithHeaders(
            method = "GET",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/",
            headers = emptyMap()
        )
    }

    /**
     * Создает заголовки для V2 API с аутентификацией пользователя
     */
    private fun buildUserHeaders(login: String, password: String): Map<String, String> {
        // For example, ["a", "b"] becomes "a,b".
        return mapOf(
            "X-User-ID" to login,
            "X-User-Password" to password,
            "X-Application" to apps.joinToString(",")
        )
    }

    /**
     * Получает имя пользователя через V2 API
     */
    fun getUserNameV2(userId: String): V2UserNameDto {
        log.info("Getting V2 user name for user ID: $userId")

        // Аутентификация пользователя
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        // Unlike getUserName, the userId is inserted without URL encoding.
        val url = "/api/client/v2/user/%s/name".format(userId)
        // Создаем заголовки для V2 API
        val headers = buildUserHeaders(currentLogin, currentPassword);

        // The result is discarded. The headers were built from the credentials read above, so if
        // this call registers a new user, the request still carries the old login.
        getAuthData();

        // Делаем GET запрос к V2 API
        return makeCallWithHeaders<V2UserNameDto>(
            method = "GET",
            token = "YOUR_CLIENT_KEY",
            url = url,
            headers = headers,
            body = ""
        )
    }

    /**
     * Переводит имя с английских подставок на локализованные через систему сообщений
     * Использует MessagesBlock для получения переводов
     */
    fun translateName(name: V2NameDto): V2NameDto {
        // Each of the four parts is looked up by its own value, and that same value is passed as
        // the second argument.
        val block = messages.block("messages/playername")

        return V2NameDto(
            size = block.get(name.size, name.size),
            color = block.get(name.color, name.color),
            adjective = block.get(name.adjective, name.adjective),
            animal = block.get(name.animal, name.animal)
        )
    }

    /**
     * Переводит имя пользователя на локализованные имена, сохраняя оригинальный nameHuman
     */
    fun translateName(userName: V2UserNameDto): V2UserNameDto {
        val nameAuto = userName.nameAuto;

        val block = messages.block("messages/playername")

        val localizedName = V2NameDto(
            size = block.get(nameAuto.size, nameAuto.size),
            color = block.get(nameAuto.color, nameAuto.color),
            adjective = block.get(nameAuto.adjective, nameAuto.adjective),
            animal = block.get(nameAuto.animal, nameAuto.animal)
        )

        // Only nameAuto is translated; nameHuman is passed through unchanged.
        return V2UserNameDto(localizedName, userName.nameHuman);
    }

    /**
     * Устанавливает свое "человеческое" имя пользователя
     */
    fun setUserHumanName(name: String): V2UserNameDto {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        // Создаем заголовки для V2 API
        val headers = buildUserHeaders(currentLogin, currentPassword);

        getAuthData();

        // The path holds the caller's own login, and the new name is sent as the raw request body.
        val url = "/api/client/v2/user/%s/name".format(currentLogin)
        // Делаем PUT запрос к V2 API
        return makeCallWithHeaders<V2UserNameDto>(
            method = "PUT",
            token = "YOUR_CLIENT_KEY",
            url = url,
            headers = headers,
            body = name
        )
    }

    /**
     * Создает инвайт другу для создания дружеских связей (V2 API)
     * Возвращает код инвайта в виде строки
     */
    fun createFriendInvite(): String {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        val headers = buildUserHeaders(currentLogin, currentPassword)

        getAuthData();

        return makeTextCallWithHeaders(
            method = "POST",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/friends/invites",
            headers = headers
        )
    }

    /**
     * Принимает инвайт друга (V2 API)
     */
    fun acceptFriendInvite(code: String): String {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        val headers = buildUserHeaders(currentLogin, currentPassword)

        getAuthData();

        // URLEncoder uses form encoding, which turns spaces into "+"; the replace turns them into
        // "%20" for a path segment. For example, " ab c " gives "ab%20c".
        val safeCode = URLEncoder.encode(code.trim(), StandardCharsets.UTF_8).replace("+", "%20")

        return makeTextCallWithHeaders(
            method = "POST",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/friends/invites/$safeCode",
            headers = headers
        )
    }

    /**
     * Удаляет двух друзей друг у друга (V2 API)
     */
    fun unfriend(friendId: String): String {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        val headers = buildUserHeaders(currentLogin, currentPassword)

        getAuthData();

        // friendId goes into the path without encoding.
        return makeTextCallWithHeaders(
            method = "DELETE",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/friends/$friendId",
            headers = headers
        )
    }

    /**
     * Получает список друзей пользователя (V2 API)
     * Возвращает массив id друзей
     */
    fun listFriends(): List<String> {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        val headers = buildUserHeaders(currentLogin, currentPassword)

        // Аутентифицируемся, чтобы обеспечить обновление JWT при необходимости
        getAuthData();

        // The reply is parsed as a list of friend ids.
        val friends = makeCallWithHeaders<List<String>>(
            method = "GET",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/friends",
            headers = headers,
            body = ""
        )

        return friends
    }

    /**
     * Отправляет прямое приглашение в друзья по id пользователя (V2 API)
     */
    fun inviteUserById(targetUserId: String): String {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        val headers = buildUserHeaders(currentLogin, currentPassword)

        getAuthData();

        // targetUserId goes into the path without encoding, and the body is empty.
        return makeCallWithHeaders<String>(
            method = "POST",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/friends/invites/users/$targetUserId",
            headers = headers,
            body = ""
        )
    }

    /**
     * Принимает прямое приглашение друга (V2 API)
     */
    fun acceptDirectFriendInvite(inviterId: String): String {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        val headers = buildUserHeaders(currentLogin, currentPassword)

        getAuthData();

        // The accept and decline calls below differ only in their last path segment.
        return makeCallWithHeaders<String>(
            method = "POST",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/friends/invites/users/$inviterId/accept",
            headers = headers,
            body = ""
        )
    }

    /**
     * Отклоняет прямое приглашение друга (V2 API)
     */
    fun declineDirectFriendInvite(inviterId: String): String {
        val currentLogin = currentUserLogin
        val currentPassword = currentUserPassword

        val headers = buildUserHeaders(currentLogin, currentPassword)

        getAuthData();

        return makeCallWithHeaders<String>(
            method = "POST",
            token = "YOUR_CLIENT_KEY",
            url = "/api/client/v2/friends/invites/users/$inviterId/decline",
            headers = headers,
            body = ""
        )
    }
}
