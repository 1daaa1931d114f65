package com.valmeza.common.auth2

import com.valmeza.common.auth2.exceptions.AuthErrNotDefined
import com.valmeza.common.auth2.exceptions.AuthErrNotFound
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AuthCommonClient(val authServer: String) {

    companion object {
        const val AUTH_LOGIN = "auth.login"
        const val AUTH_PASSWORD = "auth.password"

        const val URL_CLIENT_REGISTER = "/api/client/register"
        const val URL_CLIENT_LOGIN = "/api/client/login"
        const val URL_CLIENT_USER_NAME = "/api/client/user/%s/name"
        const val URL_SERVER_LOGIN = "/api/server/login"
        const val URL_SERVER_USER_NAME = "/api/server/user/%s/name"

        const val CLIENT_AUTH_NKEY = "auth.nkey"
        const val CLIENT_AUTH_JWT = "auth.jwt"
        const val SERVER_AUTH_NKEY = "server.auth.nkey"
        const val SERVER_AUTH_JWT = "server.auth.jwt"
    }

    val mapper: ObjectMapper = jacksonObjectMapper()

    val logCommon: Logger = LoggerFactory.getLogger(AuthCommonClient::class.java)

    inline fun <reified T>makeCall(method: String, token: String, url: String, body : Any): T {

        // A String body is sent verbatim rather than JSON-encoded, so callers can pass
        // pre-serialized JSON; any other object goes through Jackson.
        val bodyStr = when(body) {
            is String -> body
            else -> mapper.writeValueAsString(body)
        }

        return makeCallWithHeaders(method, token, url, emptyMap(), bodyStr)
    }

    inline fun <reified T>makeCallWithHeaders(method: String, token: String, url: String, headers: Map<String, String>, body: String = ""): T {

        // authServer is prefixed verbatim with no separator, so the paths' leading slash must be
        // the only one.
        val url2call = URI.create(authServer + url).toURL()
        val connection = url2call.openConnection()
        val httpConnection = connection as HttpURLConnection

        httpConnection.setRequestProperty("Authorization",  "Bearer $token")
        httpConnection.setRequestProperty("Content-Type", "application/json")
        // These run after the defaults, and setRequestProperty replaces values, so caller headers
        // can override Authorization or Content-Type.
        headers.forEach {
            httpConnection.setRequestProperty(it.key, it.value)
        }
        httpConnection.requestMethod = method
        httpConnection.doInput = true

        // An empty body opens no output stream, which keeps body-less requests like GET valid.
        if (body.isNotEmpty()) {
            httpConnection.doOutput = true
            httpConnection.outputStream.write(body.toByteArray())
            httpConnection.outputStream.flush()
        }

        when (val resultCode = httpConnection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                return mapper.readValue(httpConnection.inputStream)
            }

            // Only 410 maps to AuthErrNotFound; every other non-200 code, 404 included, becomes
            // AuthErrNotDefined.
            HttpURLConnection.HTTP_GONE -> {
                throw AuthErrNotFound()
            }

            else -> {
                logCommon.error("bad result code $resultCode")
                val error = IOUtils.toString(httpConnection.errorStream, StandardCharsets.UTF_8)
                logCommon.info("error message: $error")
                throw AuthErrNotDefined(resultCode)
            }
        }
    }
}
