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
import org.slf4j.LoggerFactory

class NatsClient(private val codec: BiFunction<ObjectMapper, Any, ByteArray> = DEF_CODER,
                 private val mapper: ObjectMapper = Codecs.LZ4_SMILE,
                 private val threadGenerator: ThreadGenerator = CompatibleThreadGenerator()) {
    companion object {
        val DEF_CODER = BiFunction<ObjectMapper, Any, ByteArray> { mapper, msg -> mapper.writeValueAsBytes(msg) }
    }

    private val log = LoggerFactory.getLogger(javaClass)
    private var connection: Connection? = null
    /**
     * Read by subscription threads and written by connect and disconnect on other threads.
     */
    @Volatile
    private var enabled = false
    private val statistics = NetworkStatistics()

    val subMap = mutableMapOf<String, Subscription>()

    fun publish(queue: String, msg: Any) {
        if (!enabled) {
            log.error("no publishing. client is disabled")
            return
        }
        val start = System.nanoTime()
        val array = codec.apply(mapper, msg)
        val end = System.nanoTime()
        log.trace("array size: {}, time: {}", array.size, end - start)

        // Counts the encoded size before sending, so it counts even when connection is null.
        statistics.sent(array.size.toLong())

        connection?.publish(queue, array)
    }

    private fun clientId(msg: Message): String {
        val subject = msg.subject
        // Takes the last dot-separated segment: "a.b.c" gives "c", and a subject without a dot is
        // returned whole.
        return subject.substring(subject.lastIndexOf(".") + 1)
    }

    fun unsubscribe(queue: String) {
        val sub = subMap.remove(queue)
        sub?.unsubscribe()
    }

    fun <T> subscribe(queue: String, converter: BiFunction<ObjectMapper, ByteArray, T>, handler: BiConsumer<SubjectInfo, T>): Subscription? {
        // Returns null when disabled or without a connection; otherwise one thread per
        // subscription passes messages to handler.
        if (!enabled)
            return null

        val sub = connection?.subscribe(queue) ?: return null
        // Keyed by queue: subscribing twice replaces the entry, so unsubscribe reaches only the
        // latest subscription.
        subMap[queue] = sub

        threadGenerator.startThread("subscribe $queue") {
            while (enabled) {
                try {
                    if (!sub.isActive) {
                        log.info("subscription is not active, subscription loop can be finished, enabled flag: {}", enabled)
                        break
                    }
                    // Null after an hour without messages; the loop then rechecks enabled and
                    // isActive.
                    sub.nextMessage(Duration.ofHours(1))
                            ?.let {
                                statistics.received(it.data.size.toLong())
                                val obj = converter.apply(mapper, it.data)
                                handler.accept(SubjectInfo(it.subject), obj)
                            } ?: log.info("There is no messages for an hour(or another period of time)")
                } catch (e: IllegalStateException) {
                    // loop again; an inactive subscription ends it on the next pass
                    log.info("looks looks connection is closed, switching off, enabled flag: {}", enabled)
                }
            }

            log.info("subscription $queue is finished")
        }
        return sub
    }

    fun startThread(name: String, run: Runnable) {
        threadGenerator.startThread("natsClient: $name", run)
    }

    /**
     * With ssl the JVM default SSLContext is used; both paths use a 10 s connect timeout and 8 s
     * reconnect wait.
     */
    fun connect(url: String, ssl: Boolean = true): Boolean {
        val optBuilder = Options.Builder()
        if (ssl) {
            val ctx = SSLContext.getDefault()
            optBuilder.server(url).sslContext(ctx).build()
        } else {
            optBuilder.server(url)
        }
        //todo move to properties
        optBuilder.connectionTimeout(Duration.ofSeconds(10))
        optBuilder.reconnectWait(Duration.ofSeconds(8))

        val options = optBuilder.build()
        return connect(options)
    }

    fun connectSecure(url: String, jwt: String, nkey: String): Boolean {
        val optBuilder = Options.Builder()
        val ctx = SSLContext.getDefault()
        val options = optBuilder.server(url).sslContext(ctx)
                .authHandler(Nats.staticCredentials(jwt.toCharArray(), nkey.toCharArray()))
                //todo move to properties
                .connectionTimeout(Duration.ofSeconds(10))
                .reconnectWait(Duration.ofSeconds(8))
                .build()

        return connect(options)
    }

    fun connect(options: Options): Boolean {
        this.enabled = true

        connection = Nats.connect(options)

        if (connection == null) {
            log.error("can't establish connection")
            return false
        }

        return true
    }

    fun disconnect() {
        // Cleared first so subscription loops exit on their next pass.
        this.enabled = false
        val lConnection = connection
        if (lConnection == null) {
            log.info("connection is null")
            return
        }
        // Closing is delayed and runs on another thread; connection is nulled at once, so publish
        // and subscribe stop right away while the close happens 111 ms later.
        val idleTime = 111L
        log.info("close connection in $idleTime ms")
        threadGenerator.startThread("disconnect") {
            try {
                Thread.sleep(idleTime)
                log.info("close connection {}", lConnection)
                lConnection.close()
            } catch (e: Exception) {
                log.error("error during disconnect", e)
            }
        }
        connection = null
    }
}
