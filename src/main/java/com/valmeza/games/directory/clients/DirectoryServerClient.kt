/*
 * Runs the server side of the "directory" server line. Construction subscribes to the broadcast
 * subject and to this server's own subject, routes both through handleServerMessage, then
 * publishes Hello. Besides answering Ping and Ping2 with timestamped Pong and Pong2 replies, it
 * passes the clientId of UserConnected and UserDisconnected to the constructor callbacks. It only
 * logs server online and offline notices. Every outgoing message, including Bye from shutdown,
 * goes to the subject from sendToQueueName.
 */
package com.valmeza.games.directory.clients

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.SubjectInfo
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.directory.messages.DirectoryMessage
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DirectoryServerClient(
    private val natsClient: NatsClient,
    private val qNamer: QNamer,
    private val onUserConnected: (String) -> Unit = {},
    private val onUserDisconnected: (String) -> Unit = {},
) {
    val log: Logger = LoggerFactory.getLogger(DirectoryServerClient::class.java)
    // The subject is looked up from qNamer on every call rather than cached, so each log line and
    // publish makes its own lookup.
    private fun sendToQueueName(): String {
        return qNamer.serverLineSendTo("directory")
    }

    fun sendHello() {
        log.info("send hello to {}", sendToQueueName())
        natsClient.publish(sendToQueueName(), DirectoryMessage.Hello())
    }

    fun handlePing(si: SubjectInfo, msg: DirectoryMessage.Ping) {
        log.debug("handlePing, response to {}", sendToQueueName())
        natsClient.publish(
            sendToQueueName(),
            DirectoryMessage.Pong(
                msg.pingTs,
                System.currentTimeMillis()
            )
        )

    }

    fun handlePing2(si: SubjectInfo, msg: DirectoryMessage.Ping2) {
        log.debug("handlePing2, response to {}", sendToQueueName())
        natsClient.publish(
            sendToQueueName(),
            DirectoryMessage.Pong2(
                msg.pingTs,
                msg.pongTs,
                msg.ping2Ts,
                System.currentTimeMillis()
            )
        )
    }

    fun handleServerMessage(si: SubjectInfo, msg: DirectoryMessage) {
        // Only non-ping messages are logged at info level, so ping traffic stays out of info
        // output.
        if (msg !is DirectoryMessage.Ping && msg !is DirectoryMessage.Ping2) {
            log.info("handleServerMessage: {}", msg)
        }
        when (msg) {
            is DirectoryMessage.Ping -> {
                handlePing(si, msg)
            }

            is DirectoryMessage.Ping2 -> {
                handlePing2(si, msg)
            }

            is DirectoryMessage.UserConnected -> {
                // The callback runs inside the message handler. The default callbacks do nothing,
                // so the event is dropped unless the caller supplies one.
                onUserConnected(msg.clientId)
            }

            is DirectoryMessage.UserDisconnected -> {
                onUserDisconnected(msg.clientId)
            }

            is DirectoryMessage.ServerConnected -> {
                // Other servers' online and offline notices are only logged and change no state
                // here.
                log.info("server online: " + msg.clientId)
            }

            is DirectoryMessage.ServerDisconnected -> {
                log.info("server offline: " + msg.clientId)
            }

            else -> {
                // Any type without its own branch is logged by class name and otherwise ignored.
                log.warn("Received unexpected message type: ${msg::class.java.simpleName}")
            }
        }
    }

    fun shutdown() {
        natsClient.publish(sendToQueueName(), DirectoryMessage.Bye())
    }

    init {
        // Subscribe to the broadcast server line and to this server's own line
        val slListen = this.qNamer.serverLineListenToAll("directory");
        log.info("subscribe to {}", slListen);
        // If subscribe returns null, the elvis operator throws, so construction fails.
        natsClient.subscribe(
            slListen, MsgConverter.converter(
                DirectoryMessage::class.java
            )
        ) { si, msg -> this.handleServerMessage(si, msg) } ?: throw RuntimeException("Cannot subscribe to $slListen");

        val slListenMine = this.qNamer.serverLineListenMine("directory");
        log.info("subscribe to {}", slListenMine);
        // This is the per-server subject, and it shares the handler with the broadcast
        // subscription.
        natsClient.subscribe(
            slListenMine, MsgConverter.converter(
                DirectoryMessage::class.java
            )
        ) { si, msg -> this.handleServerMessage(si, msg) } ?: throw RuntimeException("Cannot subscribe to $slListenMine");

        // Send initial hello message
        sendHello()
    }
}
