/*
 * Wraps one NATS connection. Messages are encoded to bytes through the codec and mapper and then
 * published. Each subscription gets its own thread, which decodes incoming data and passes it to a
 * handler. The volatile enabled flag is set by connect and cleared by disconnect. It gates
 * publishing, new subscriptions and the receive loops, so connect must come before publish or
 * subscribe. Byte and message counts for both directions go to a NetworkStatistics instance.
 */
package com.valmeza.common.nats

import com.valmeza.common.json.Codecs
import com.valmeza.common.threads.CompatibleThreadGenerator
import com.valmeza.common.threads.ThreadGenerator
import com.fasterxml.jackson.databind.ObjectMapper
import io.nats.client.Connection
import io.nats.client.Message
import io.nats.client.Nats
import io.nats.client.Options
import io.nats.client.Subscription
import java.time.Duration
import java.util.function.BiConsumer
import java.util.function.BiFunction
import javax.net.ssl.SSLContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The codec receives the mapper as its first argument, so a custom codec can use or ignore the
 * configured mapper.
 */
class NatsClient(
    private val codec: BiFunction<ObjectMapper, Any, ByteArray> = DEF_CODER,
    private val mapper: ObjectMapper = Codecs.LZ4_SMILE,
    private val threadGenerator: ThreadGenerator = CompatibleThreadGenerator(),
) {
    private val log: Logger = LoggerFactory.getLogger(NatsClient::class.java)

    private var connection: Connection? = null

    /**
     * Volatile so that subscriber threads see disconnect clearing the flag at their next loop
     * check.
     */
    @Volatile
    private var enabled = false

    private val statistics = NetworkStatistics()

    /**
     * Holds one entry per subject, and a second subscribe to the same subject overwrites the
     * stored Subscription.
     */
    val subMap = mutableMapOf<String, Subscription>()

    fun publish(queue: String, msg: Any) {
        if (!enabled) {
            log.error("no publishing. client is disabled")

            return
        }
        // Encoding time is logged only at trace level. The size is counted before the send, even
        // when connection is null.
        val begin = System.nanoTime()
        val array = codec.apply(mapper, msg)
        val end = System.nanoTime()
        log.trace("array size: {}, time: {}", array.size, end - begin)
        statistics.sent(array.size.toLong())

        this.connection?.publish(queue, array)
    }

    /**
     * Returns the text after the last dot. For example, "a.b.c" gives "c". With no dot,
     * lastIndexOf gives -1 and the whole subject comes back.
     */
    private fun clientId(msg: Message): String {
        val subject = msg.subject
        val pos = subject.lastIndexOf(".")
        return subject.substring(pos + 1)
    }

    fun unsubscribe(queue: String) {
        // A subject that is not in the map does nothing.
        subMap.remove(queue)?.unsubscribe()
    }

    /**
     * Returns null when the client is disabled or unconnected, or when no subscription comes back.
     * Otherwise the subscription is stored and a named thread pulls messages until enabled goes
     * false or the subscription stops being active.
     */
    fun <T> subscribe(
        queue: String,
        converter: BiFunction<ObjectMapper, ByteArray, T>,
        handler: BiConsumer<SubjectInfo, T>
    ): Subscription?  {
        if (!enabled) {
            return null
        }
        val conn = this.connection ?: return null

        val sub = conn.subscribe(queue) ?: return null
        subMap[queue] = sub
        threadGenerator.startThread("subscribe $queue") {
            while (enabled) {
                try {
                    if (sub.isActive) {
                        // Waits up to an hour. A null result only means the wait ran out, and the
                        // loop tries again.
                        val msg = sub.nextMessage(Duration.ofHours(1))
                        if (msg != null) {
                            // Counted before decoding, so data that fails to convert still shows
                            // in the received totals.
                            this.statistics.received(msg.data.size.toLong())
                            // A message that can't be read or handled is logged, and the loop goes on.
                            try {
                                val obj: T = converter.apply(mapper, msg.data)
                                handler.accept(SubjectInfo(msg.subject), obj)
                            } catch (e: Exception) {
                                log.error("can't handle a message from {}", queue, e)
                            }
                        } else {
                            log.info("There is no messages for an hour(or another period of time)")
                        }
                    } else {
                        log.info("subscription is not active, subscription loop can be finished, enabled flag: {}", enabled)

                        break
                    }
                } catch (e: IllegalStateException) {
                    log.info("looks looks connection is closed, switching off, enabled flag: {}", enabled)
                }
            }
            log.info("subscription $queue is finished")
        }

        return sub
    }

    fun startThread(name: String, run: Runnable) {
        // The name is prefixed with "natsClient: ".
        threadGenerator.startThread("natsClient: $name", run)
    }

    /**
     * Plain connections skip the SSL context. Both paths use a 10-second connection timeout and an
     * 8-second wait between reconnects.
     */
    fun connect(url: String, ssl: Boolean = true): Boolean {
        val optBuilder = Options.Builder()
        optBuilder.server(url)
        if (ssl) {
            val sslContext = SSLContext.getDefault()


            optBuilder.sslContext(sslContext).build()


        }
        optBuilder.connectionTimeout(java.time.Duration.ofSeconds(10));
        optBuilder.reconnectWait(java.time.Duration.ofSeconds(8));

        val options = optBuilder.build()

        return connect(options)
    }

    /**
     * Uses the same timeouts as connect(url), always with the default SSL context and the JWT and
     * nkey as static credentials.
     */
    fun connectSecure(url: String, jwt: String, nkey: String): Boolean {
        val optBuilder = Options.Builder()
        val sslContext = SSLContext.getDefault()

        val options = optBuilder.server(url).sslContext(sslContext)
            .authHandler(Nats.staticCredentials(jwt.toCharArray(), nkey.toCharArray()))
            .connectionTimeout(java.time.Duration.ofSeconds(10))
            .reconnectWait(java.time.Duration.ofSeconds(8)).build()

        return connect(options)
    }

    /**
     * Every connect overload ends here. The result reports whether a connection object was
     * obtained.
     */
    fun connect(options: Options): Boolean {
        enabled = true
        connection = Nats.connect(options)
        if (connection == null) {
            log.error("can't establish connection")

            return false
        } else {
            return true
        }
    }

    /**
     * Clears enabled first, then closes the old connection on another thread after 111 ms. The
     * field is nulled at once, so publish and subscribe stop finding a connection immediately.
     */
    fun disconnect() {
        enabled = false
        val conn = this.connection
        if (conn == null) {
            log.info("connection is null")

            return
        }
        log.info("close connection in 111 ms")
        threadGenerator.startThread("disconnect") {
            try {
                Thread.sleep(111)
                log.info("close connection {}", conn)
                conn.close()
            } catch (e: Exception) {
                log.error("error during disconnect", e)
            }
        }
        this.connection = null
    }

    companion object {
        val DEF_CODER = BiFunction<ObjectMapper, Any, ByteArray> { mapper, msg ->
            mapper.writeValueAsBytes(msg)
        }
    }
}
