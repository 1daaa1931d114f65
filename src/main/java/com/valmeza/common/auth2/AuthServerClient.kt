/*
 * Fetches server credentials and user display names from an auth server, sending serverToken and
 * an X-Application header with each request. Both getAuthData overloads read an nkey seed and jwt
 * pair from LocalStore and, on a miss, call /api/server/login and store the returned pair. The
 * no-argument overload uses fixed keys and reads its cache only when alwaysFetchToken is false;
 * the per-app overload uses app-suffixed keys and always reads its cache first.
 */
package com.valmeza.common.auth2

import com.valmeza.common.auth2.dto.dto.UserNameDto
import com.valmeza.common.auth2.dto.dto.UserTokenDto
import com.valmeza.common.auth2.dto.v2.V2ServerTokenDto
import com.valmeza.common.auth2.exceptions.AuthErrNotDefined
import com.valmeza.common.auth2.exceptions.AuthErrNotFound
import com.valmeza.common.store.LocalStore
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.HttpURLConnection
import java.net.URLEncoder

class AuthServerClient(
    val store: LocalStore,
    val serverToken: String,
    authServer: String,
    val app: String = "default",
    private val alwaysFetchToken: Boolean = true
) : AuthCommonClient(authServer) {

    val log: Logger = LoggerFactory.getLogger(AuthServerClient::class.java)

    fun getAuthData(): V2ServerTokenDto {
        // With the default true the cache is skipped and every call goes to the server, though the
        // result is still stored below.
        if (!alwaysFetchToken) {
            val nkey = store.get("server.auth.nkey")
            val jwt = store.get("server.auth.jwt")

            // The cache is used only when both entries are strings, so one missing entry forces a
            // fetch.
            if ((nkey != null || jwt != null) && nkey is String && jwt is String) {
                log.info("using locally cached server token (alwaysFetchToken=false)")
                return V2ServerTokenDto(app, nkey, jwt, "server_$app")
            }
        }

        val headers = mapOf("X-Application" to app)
        val result = prepareConnection("GET", serverToken, "/api/server/login", headers, "")
        when (result.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                val authResult = result.inputStream.use {
                    mapper.readValue<V2ServerTokenDto>(it)
                }
                // the token carries the nkey seed and jwt, so only the app is logged
                log.info("authResult received for app $app")
                // Storing both entries lets a later client built with alwaysFetchToken=false skip
                // the request.
                store.put("server.auth.nkey", authResult.nkeySeed)
                store.put("server.auth.jwt", authResult.jwt)
                return authResult
            }
            // An HTTP 410 reply becomes AuthErrNotFound instead of going to handleError.
            HttpURLConnection.HTTP_GONE -> {
                throw AuthErrNotFound()
            }
            else -> return handleError(result.responseCode, result)
        }
    }

    /**
     * gets auth data of the server for the application, cached in the local store
     * @throws AuthErrNotFound
     * @throws AuthErrNotDefined
     */
    fun getAuthData(app: String): UserTokenDto {

        // if present in cache only
        val nkey = store.get("server.auth.nkey." + app)
        val jwt = store.get("server.auth.jwt." + app)
        // For app "chat" the keys are "server.auth.nkey.chat" and "server.auth.jwt.chat", separate
        // from the no-argument overload's keys.
        if (nkey != null && jwt != null && nkey is String && jwt is String) {
            log.info("all required data present and may proceed authorization")
            return UserTokenDto(app, nkey, jwt, "server_" + app)
        }

        val headers = mapOf("X-Application" to app)

        val authResult = makeCallWithHeaders<UserTokenDto>(
            method = "GET",
            token = serverToken,
            url = "/api/server/login",
            headers = headers
        )
        log.info("authResult received for app: $app")
        store.put("server.auth.nkey." + app, authResult.nkeySeed)
        store.put("server.auth.jwt." + app, authResult.jwt)
        // The DTO is rebuilt from the app name and the fetched fields, with "server_" plus app as
        // the last value.
        return UserTokenDto(app, authResult.nkeySeed, authResult.jwt, "server_" + app)
    }


    /**
     * gets display name of the user
     * @throws AuthErrNotFound
     * @throws AuthErrNotDefined
     */
    fun getUserName(userId: String, app: String = "default", lang: String = "en"): UserNameDto {
        log.info("Getting user name for user ID: $userId with language: $lang")

        // Add language parameter to URL
        val url = String.format("/api/server/user/%s/name", URLEncoder.encode(userId, "UTF-8"))
        // Only a non-"en" language adds a query; userId "a b" with lang "de" gives
        // "/api/server/user/a+b/name?lang=de".
        val queryUrl = if (lang != "en") "$url?lang=${URLEncoder.encode(lang, "UTF-8")}" else url

        val headers: Map<String, String> = mapOf("X-Application" to app)
        return makeCallWithHeaders<UserNameDto>(
            method = "GET",
            token = serverToken,
            url = queryUrl,
            headers = headers
        )
    }
}

// vim: set ts=4 sw=4 ai et sl=120 fo=croql fenc=utf8 :
