package com.valmeza.common.auth2

import com.valmeza.common.auth2.dto.v2.V2ServerTokenDto
import com.valmeza.common.auth2.exceptions.AuthErrNotFound
import com.valmeza.common.store.LocalStore
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.HttpURLConnection

class AuthServerClient(
    val store: LocalStore,
    val serverToken: String,
    authServer: String,
    val app: String,
    private val alwaysFetchToken: Boolean = true
) : AuthCommonClient(authServer) {

    val log: Logger = LoggerFactory.getLogger(AuthServerClient::class.java)

    fun getAuthData(): V2ServerTokenDto {
        if (!alwaysFetchToken) {
            val nkey = store.get("server.auth.nkey")
            val jwt = store.get("server.auth.jwt")

            // The cache is used only when both nkey and jwt are stored as strings; otherwise a
            // fresh login is made.
            if ((nkey != null || jwt != null) && nkey is String && jwt is String) {
                log.info("using locally cached server token (alwaysFetchToken=false)")
                // The last value is built from the app, e.g. app "chat" gives "server_chat".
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
                // These writes feed the cache read above when alwaysFetchToken is false.
                store.put("server.auth.nkey", authResult.nkeySeed)
                store.put("server.auth.jwt", authResult.jwt)
                return authResult
            }
            // 410 is the one status mapped to AuthErrNotFound rather than passed to handleError.
            HttpURLConnection.HTTP_GONE -> {
                throw AuthErrNotFound()
            }
            else -> return handleError(result.responseCode, result)
        }
    }
}

// vim: set ts=4 sw=4 ai et sl=120 fo=croql fenc=utf8 :
