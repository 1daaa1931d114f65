/*
 * Requests figures from the app over NATS and hands them back later through a stored callback, so
 * results arrive asynchronously. provideFigures stores the callback, sets gettingFigures and
 * publishes a request that carries only the game id. The subscription made in init passes the
 * figures of each MsgNextFigures reply to the stored callback and then clears the flag.
 */
package com.valmeza.tetris.logic.figure.provider

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgGetNextFigures
import com.valmeza.tetris.messages.MsgNextFigures
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Provide client with figures
 */
class ClientFigureProvider(val natsClient: NatsClient, val qNamer: QNamer, val gameId: UUID): FigureProvider {
    val log: Logger = LoggerFactory.getLogger(ClientFigureProvider::class.java)
    var callback: ((List<FigureState>) -> Unit)? = null
    @Volatile
    var gettingFigures = false

    init {
        natsClient.subscribe(qNamer.clientListenApp(), MsgConverter.converter<MsgBaseTetris>(MsgBaseTetris::class.java)) { _, msg ->
            if (msg is MsgNextFigures) {
                log.info("ClientFigureProvider: incoming message: $msg")
                callback?.invoke(msg.figures)
                // Cleared only after the callback returns, so a provideFigures call made from
                // inside the callback is still skipped.
                gettingFigures = false
            }
        }
    }

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        // While a request is pending, further calls are dropped and their callbacks never run.
        if (gettingFigures) {
            log.info("already getting figures, skip")

        } else {
            this.callback = callback
            gettingFigures = true
            log.info("publish: queue: {}, message: {}", qNamer.clientSend2App(), MsgGetNextFigures(gameId))
            natsClient.publish(qNamer.clientSend2App(), MsgGetNextFigures(gameId))
        }
    }
}
