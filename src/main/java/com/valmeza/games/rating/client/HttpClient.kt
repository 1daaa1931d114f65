package com.valmeza.games.rating.client

import com.valmeza.games.rating.dto.response.ErrorResponse
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Internal HTTP client for making requests to the Rating HTTP Server
 */
internal class HttpClient(
    private val baseUrl: String,
    private val authToken: String? = null
) {
    /**
     * Unknown JSON fields are ignored so extra server fields do not fail decoding, and java.time
     * values are written as ISO strings rather than numbers.
     */
    private val objectMapper = ObjectMapper().apply {
        registerKotlinModule()
        registerModule(JavaTimeModule())
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    /**
     * Execute a GET request
     * @param path API path (e.g., "/api/ratings/chess/player/user-123")
     * @param responseType Expected response class
     * @param queryParams Optional query parameters
     * @return Deserialized response
     */
    fun <T> get(path: String, responseType: Class<T>, queryParams: Map<String, String> = emptyMap()): T {
        val urlString = buildUrl(path, queryParams)
        val connection = createConnection(urlString, "GET")
        return executeRequest(connection, responseType)
    }

    /**
     * Execute a POST request
     * @param path API path (e.g., "/api/results/chess")
     * @param body Request body (will be serialized to JSON)
     * @param responseType Expected response class
     * @return Deserialized response
     */
    fun <T> post(path: String, body: Any?, responseType: Class<T>): T {
        val urlString = buildUrl(path, emptyMap())
        val connection = createConnection(urlString, "POST")

        // A null body sends the request with no body and no Content-Type header.
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            // Writing the body opens the connection, so it has to happen before executeRequest
            // reads the status code; a failure here is a network error too.
            try {
                connection.outputStream.use { os ->
                    val jsonBody = objectMapper.writeValueAsBytes(it)
                    os.write(jsonBody)
                }
            } catch (e: IOException) {
                connection.disconnect()
                throw RatingException("Network error: ${e.message}", cause = e)
            }
        }

        return executeRequest(connection, responseType)
    }

    /**
     * Build complete URL with query parameters
     */
    private fun buildUrl(path: String, queryParams: Map<String, String>): String {
        // Leading slashes are dropped so "/api/x" and "api/x" both give "$baseUrl/api/x".
        val cleanPath = path.trimStart('/')
        val url = "$baseUrl/$cleanPath"

        return if (queryParams.isEmpty()) {
            url
        } else {
            // Keys and values are form-encoded, e.g. "a b" to "x&y" becomes "a+b=x%26y".
            val queryString = queryParams.entries.joinToString("&") { (key, value) ->
                "${urlEncode(key)}=${urlEncode(value)}"
            }
            "$url?$queryString"
        }
    }

    /**
     * Create and configure HTTP connection
     */
    private fun createConnection(urlString: String, method: String): HttpURLConnection {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")

        authToken?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }

        // Connect and read each get 30000 ms.
        connection.connectTimeout = 30000 // 30 seconds
        connection.readTimeout = 30000

        return connection
    }

    /**
     * Execute HTTP request and handle response
     */
    private fun <T> executeRequest(connection: HttpURLConnection, responseType: Class<T>): T {
        try {
            // Reading the status code sends the request; an IOException here becomes a network
            // error.
            val statusCode = connection.responseCode

            return if (statusCode in 200..299) {
                // Success response
                connection.inputStream.use { inputStream ->
                    try {
                        objectMapper.readValue(inputStream, responseType)
                    } catch (e: JsonProcessingException) {
                        throw RatingException("Invalid response: ${e.message}", statusCode, e)
                    }
                }
            } else {
                // Error response
                val errorMessage = try {
                    // The error stream can be null when there is no body, and a body that is not
                    // an ErrorResponse is caught; both fall back to "HTTP error <code>".
                    connection.errorStream?.use { errorStream ->
                        val errorResponse = objectMapper.readValue(errorStream, ErrorResponse::class.java)
                        errorResponse.error
                    } ?: "HTTP error $statusCode"
                } catch (e: Exception) {
                    "HTTP error $statusCode"
                }

                // This is caught by the RatingException clause below and rethrown as is, so the
                // status code is kept.
                throw RatingException(errorMessage, statusCode)
            }
        } catch (e: IOException) {
            // Network errors carry a null statusCode.
            throw RatingException("Network error: ${e.message}", cause = e)
        } catch (e: RatingException) {
            throw e
        } catch (e: Exception) {
            throw RatingException("Unexpected error: ${e.message}", cause = e)
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect()
        }
    }

    /**
     * URL encode a string
     */
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }
}
