// Starts the plain stand-ins of the servers that are not in the code.
package com.valmeza.stubs

import com.valmeza.common.json.Codecs
import com.valmeza.common.nats.NatsClient
import com.valmeza.common.resources.AppEnvSettings
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.slf4j.LoggerFactory

/**
 * Starts the plain stand-ins of the servers that are not in the code, where AppEnvSettings looks for them: auth and
 * rating over HTTPS on port 443 (under /auth and /rating), the directory server on NATS.
 * @param args the PKCS12 keystore of the HTTPS certificate (password changeit), made by stubs/run
 */
fun main(args: Array<String>) {
    val env = AppEnvSettings()
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        File(args.getOrElse(0) { "stubs/.run/keystore.p12" }).inputStream().use { load(it, password) }
    }
    val ssl = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
    }
    val auth = AuthStub(env.APP_ACCOUNTS_SERVER)
    HttpsServer.create(InetSocketAddress(443), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/auth", auth.routes)
        createContext("/rating", RatingStub().routes)
        executor = Executors.newCachedThreadPool()
        start()
    }

    val (seed, jwt) = auth.token("server_directory")
    val nats = NatsClient().apply { connectSecure(env.NATS_SERVER_URL, jwt, seed) }
    DirectoryStub(nats)
    TetrisGameServerStub(env).start()

    LoggerFactory.getLogger("stubs").info("stand-ins ready: https://localhost/auth, https://localhost/rating, directory and tetris game server on {}", env.NATS_SERVER_URL)
}

/**
 * An answer other than 200: its code and the reason.
 */
class HttpError(val code: Int, message: String) : RuntimeException(message)

/**
 * One request: the values of the path's {parts}, the query, the headers and the body as text.
 */
class Call(private val exchange: HttpExchange, val parts: List<String>) {
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun int(name: String, def: Int) = query[name]?.toInt() ?: def
}

/**
 * The routes of one HTTP context, by method and path pattern ({name} matches one path segment), answered one at a
 * time. A String answer goes back as text, anything else as JSON; an HttpError as its code with the body [error]
 * makes of it.
 */
class Routes(private val error: (HttpError) -> Any) : HttpHandler {
    private val log = LoggerFactory.getLogger(Routes::class.java)
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Any>>()

    fun on(method: String, path: String, handler: (Call) -> Any) {
        routes += Triple(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), handler)
    }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(exchange.httpContext.path)
        val (code, answer) = try {
            val (_, regex, handler) = routes.firstOrNull { it.first == exchange.requestMethod && it.second.matches(path) }
                ?: throw HttpError(404, "no ${exchange.requestMethod} $path")
            200 to synchronized(this) { handler(Call(exchange, regex.matchEntire(path)!!.groupValues.drop(1))) }
        } catch (e: HttpError) {
            e.code to error(e)
        } catch (e: Exception) {
            log.error("${exchange.requestMethod} $path failed", e)
            400 to error(HttpError(400, e.toString()))
        }
        log.info("{} {}{} -> {}", exchange.requestMethod, exchange.httpContext.path, path, code)
        val bytes = if (answer is String) answer.toByteArray() else Codecs.JSON.writeValueAsBytes(answer)
        exchange.responseHeaders.add("Content-Type", if (answer is String) "text/plain; charset=utf-8" else "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
