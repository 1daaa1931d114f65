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

class ClientFigureProvider(
    val natsClient: NatsClient,
    val qNamer: QNamer,
    val gameId: UUID
) : FigureProvider {
    val log: Logger = LoggerFactory.getLogger(ClientFigureProvider::class.java)

    var callback: ((List<FigureState>) -> Unit)? = null

    /**
     * The flag is set by the caller and cleared in the subscription handler, so both sides must
     * see each other's writes.
     */
    @Volatile
    var gettingFigures = false

    init {
        natsClient.subscribe<MsgBaseTetris>(qNamer.clientListenGame(), MsgConverter.converter(MsgBaseTetris::class.java)) { subject, message ->
            if (message is MsgNextFigures) {
                log.info("ClientFigureProvider: incoming message: $message")
                // The callback runs while the flag is still set, so a provideFigures call made
                // from inside the callback is skipped.
                callback?.invoke(message.figures)
                gettingFigures = false
            }
        }
    }

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        // Only one request can be pending. A call made meanwhile is dropped and its callback never
        // runs.
        if (gettingFigures) {
            log.info("already getting figures, skip")
            return
        }
        this.callback = callback
        gettingFigures = true
        log.info("publish: queue: {}, message: {}", qNamer.clientSendGame(), MsgGetNextFigures(gameId))
        natsClient.publish(qNamer.clientSendGame(), MsgGetNextFigures(gameId))
    }
}
