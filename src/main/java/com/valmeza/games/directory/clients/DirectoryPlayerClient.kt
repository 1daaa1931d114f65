/*
 * Builds the player-side side of the directory protocol. Construction subscribes to two listen
 * subjects, decodes them as DirectoryMessage and routes them through handleServerMessage, then
 * publishes Hello. Ping and Ping2 get a Pong or Pong2 reply on the client send subject. Each reply
 * repeats the received timestamps and adds the local current time in milliseconds. shutdown
 * publishes Bye on that same subject.
 */
package com.valmeza.games.directory.clients

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.SubjectInfo
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.games.directory.messages.DirectoryMessage
import org.slf4j.LoggerFactory

class DirectoryPlayerClient(
    private val natsClient: NatsClient,
    appQNamer: QNamer,
) {
    private val log = LoggerFactory.getLogger(DirectoryPlayerClient::class.java);
    /**
     * Every subject used here comes from this "directory"-scoped namer. The field sits above the
     * init block because Kotlin runs initializers in textual order, so the init block can read it.
     */
    private val qNamer: QNamer = appQNamer.ofApp("directory");

    fun sendHello() {
        natsClient.publish(qNamer.clientSend2App(), DirectoryMessage.Hello())
    }

    fun handlePing(si: SubjectInfo, msg: DirectoryMessage.Ping) {
        log.debug("handlePing");
        val queueName = qNamer.clientSend2App();
        // The reply copies pingTs unchanged and adds this side's receive time.
        natsClient.publish(
            queueName,
            DirectoryMessage.Pong(
                msg.pingTs,
                System.currentTimeMillis()
            )
        );

    }

    fun handlePing2(si: SubjectInfo, msg: DirectoryMessage.Ping2) {
        log.debug("handlePing2");
        val queueName = qNamer.clientSend2App();
        // The three received timestamps are copied in order, and the current time is added as the
        // fourth.
        natsClient.publish(
            queueName, DirectoryMessage.Pong2(
                msg.pingTs,
                msg.pongTs,
                msg.ping2Ts,
                System.currentTimeMillis()
            )
        )
    }

    fun handleServerMessage(si: SubjectInfo, msg: DirectoryMessage) {
        // Only Ping and Ping2 get a reply. Any other message is logged as a warning and gets no
        // answer.
        when (msg) {
            is DirectoryMessage.Ping -> {
                handlePing(si, msg)
            }

            is DirectoryMessage.Ping2 -> {
                handlePing2(si, msg)
            }

            else -> {
                log.warn("Received unexpected message type: ${msg::class.java.simpleName}")
            }
        }
    }

    fun shutdown() {
        natsClient.publish(qNamer.clientSend2App(), DirectoryMessage.Bye())
    }

    init {
        // Subscribe to server messages
        val clientListen = qNamer.clientListenApp();
        log.info("subscribe to {}", clientListen)
        // The elvis throw fires when subscribe returns null, so the constructor fails and no
        // client exists without this subscription.
        natsClient.subscribe(
            clientListen, MsgConverter.converter(
                DirectoryMessage::class.java
            )
        ) { si, msg -> this.handleServerMessage(si, msg) } ?: throw RuntimeException("Cannot subscribe to $clientListen");

        val clientListenAll = qNamer.clientListenAppAll();
        log.info("subscribe to {}", clientListenAll)
        // This second subscription uses the same handler, so pings arriving on either subject are
        // answered the same way.
        natsClient.subscribe(
            clientListenAll, MsgConverter.converter(
                DirectoryMessage::class.java
            )
        ) { si, msg -> this.handleServerMessage(si, msg) } ?: throw RuntimeException("Cannot subscribe to $clientListenAll");

        // Send initial hello message
        sendHello()

    }
}
