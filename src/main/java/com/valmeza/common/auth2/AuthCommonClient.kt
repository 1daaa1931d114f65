/*
 * Sends JSON-over-HTTP requests to an auth server and turns each reply into a value or an
 * exception. Every call first goes through prepareConnection, which joins authServer with a path,
 * sets a bearer token and headers, and writes any non-empty body. The caller then reads the
 * response code. A 200 reply goes to a reader: Jackson decoding into T, UTF-8 text, or a caller
 * lambda. A 410 reply throws AuthErrNotFound, and every other code goes to handleError. The inline
 * methods reach prepareConnection and handleError from other modules through @PublishedApi.
 */
package com.valmeza.common.auth2

import com.valmeza.common.auth2.exceptions.AuthErrNotDefined
import com.valmeza.common.auth2.exceptions.AuthErrNotFound
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class AuthCommonClient(val authServer: String) {

    /**
     * Shared by makeCall for encoding request bodies and by makeCallWithHeaders for decoding
     * replies, where reified T lets readValue<T> keep the generic type.
     */
    val mapper = jacksonObjectMapper()

    val logCommon: Logger = LoggerFactory.getLogger(AuthCommonClient::class.java)

    companion object {
        const val AUTH_LOGIN = "auth.login"
        const val AUTH_PASSWORD = "auth.password"

        const val URL_CLIENT_REGISTER = "/api/client/v2/register"
        const val URL_CLIENT_LOGIN = "/api/client/login"
        // Paths holding %s are templates that the caller must fill before passing them as url; the
        // V2 user-name get and set constants hold the same string.
        const val URL_CLIENT_USER_NAME = "/api/client/user/%s/name"
        const val URL_CLIENT_TEST = "/api/client/"
        const val URL_CLIENT_V2_USER_NAME = "/api/client/v2/user/%s/name"
        const val URL_CLIENT_V2_SET_USER_NAME = "/api/client/v2/user/%s/name"
        const val URL_CLIENT_V2_FRIENDS_INVITE = "/api/client/v2/friends/invites"
        const val URL_CLIENT_V2_FRIENDS_ACCEPT = "/api/client/v2/friends/invites/%s"
        const val URL_CLIENT_V2_FRIENDS_DELETE = "/api/client/v2/friends/%s"
        const val URL_CLIENT_V2_FRIENDS_LIST = "/api/client/v2/friends"
        const val URL_CLIENT_V2_FRIENDS_DIRECT_INVITE = "/api/client/v2/friends/invites/users/%s"
        const val URL_CLIENT_V2_FRIENDS_DIRECT_ACCEPT = "/api/client/v2/friends/invites/users/%s/accept"
        const val URL_CLIENT_V2_FRIENDS_DIRECT_DECLINE = "/api/client/v2/friends/invites/users/%s/decline"

        const val URL_SERVER_LOGIN = "/api/server/login"
        const val URL_SERVER_USER_NAME = "/api/server/user/%s/name"

        const val CLIENT_AUTH_NKEY = "auth.nkey"
        const val CLIENT_AUTH_JWT = "auth.jwt"
        const val SERVER_AUTH_NKEY = "server.auth.nkey"
        const val SERVER_AUTH_JWT = "server.auth.jwt"

    }

    /**
     * A String body is sent exactly as given, and anything else is serialized to JSON first, so an
     * empty String body means no request body is written; no extra headers are added.
     */
    inline fun <reified T> makeCall(method: String, token: String, url: String, body: Any) : T {
        val bodyStr = if (body is String) body else
            this.mapper.writeValueAsString(body)
        return makeCallWithHeaders(method, token, url, mapOf(), bodyStr)
    }

    @PublishedApi
    internal fun prepareConnection(method: String, token: String, url: String, headers: Map<String, String>, body: String): HttpURLConnection {
        logCommon.info("request: $method, with url: $authServer$url")
        val url2call = URI.create(authServer + url).toURL()
        val conn: HttpURLConnection = url2call.openConnection() as HttpURLConnection

        // add request header
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        // These run after the defaults, and setRequestProperty replaces earlier values, so a
        // caller header can override Authorization or Content-Type.
        headers.forEach {
            conn.setRequestProperty(it.key, it.value)
        }

        // The method must be set before outputStream is opened below, because opening the stream
        // connects and the method can no longer change.
        conn.requestMethod = method

        conn.doInput = true
        if (body.isNotEmpty()) {
            conn.doOutput = true
            conn.outputStream.use { os ->
                val input = body.toByteArray()
                os.write(input, 0, input.size)
            }
        }

        return conn
    }

    @PublishedApi
    internal fun handleError(responseCode: Int, conn: HttpURLConnection): Nothing {
        logCommon.error("bad result code $responseCode")
        // errorStream can be null when the server sent no body, and then the log shows null.
        val error = conn.errorStream?.let { IOUtils.toString(it, StandardCharsets.UTF_8) }
        logCommon.info("error message: $error")
        throw AuthErrNotDefined(responseCode)
    }

    inline fun <R> makeCallWithResponseHandler(method: String, token: String, url: String, headers: Map<String, String>, body: String = "",
                                        onOk: (HttpURLConnection) -> R): R {
        val httpConnection = prepareConnection(method, token, url, headers, body)
        // Reading responseCode sends the request if it is not yet sent and waits for the reply
        // status.
        return when (val responseCode  = httpConnection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // The handler owns the open connection and must read and close its stream itself.
                onOk(httpConnection)
            }

            HttpURLConnection.HTTP_GONE -> throw AuthErrNotFound()
            else -> handleError(responseCode, httpConnection)
        }
    }

    inline fun <reified T>  makeCallWithHeaders(method: String, token: String, url: String, headers: Map<String, String>, body: String = "") : T {
        val httpConnection = prepareConnection(method, token, url, headers, body)
        when (val responseCode  = httpConnection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // use closes the stream after decoding, even when Jackson throws on a body that
                // does not match T.
                httpConnection.inputStream.use {
                    return mapper.readValue<T>(it)
                }
            }

            HttpURLConnection.HTTP_GONE -> throw AuthErrNotFound()
            else -> handleError(responseCode, httpConnection)
        }
    }

    open fun makeTextCallWithHeaders(method: String, token: String, url: String, headers: Map<String, String>, body: String = "") : String {
        val httpConnection = prepareConnection(method, token, url, headers, body)
        when (val responseCode  = httpConnection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                httpConnection.inputStream.use {
                    return IOUtils.toString(it, StandardCharsets.UTF_8)
                }
            }

            HttpURLConnection.HTTP_GONE -> throw AuthErrNotFound()
            else -> handleError(responseCode, httpConnection)
        }
    }
}
