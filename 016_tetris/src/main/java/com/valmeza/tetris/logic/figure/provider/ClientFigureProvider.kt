package com.valmeza.tetris.logic.figure.provider

import com.valmeza.common.nats.NatsClient
import com.valmeza.common.nats.converter.MsgConverter
import com.valmeza.common.queues.QNamer
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.messages.MsgBaseTetris
import com.valmeza.tetris.messages.MsgGetNextFigures
import com.valmeza.tetris.messages.MsgNextFigures
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

class ClientFigureProvider(
    val natsClient: NatsClient,
    val qNamer: QNamer,
    val gameId: UUID
) : FigureProvider {

    val log: Logger = LoggerFactory.getLogger(ClientFigureProvider::class.java)

    /**
     * Read and written from both the caller thread and the subscription handler.
     */
    @Volatile
    var gettingFigures = false

    /**
     * Subscribed at construction, so a reply that arrives before any request finds a null
     * callback.
     */
    init {
        natsClient.subscribe(
            qNamer.clientListenGame(),
            MsgConverter.converter(MsgBaseTetris::class.java)
        ) { _, msg ->
            if(msg is MsgNextFigures){
                log.info("ClientFigureProvider: incoming message: $msg")
                callback?.invoke(msg.figures)
                // Cleared only after the callback returns, so a request made from inside the
                // callback is skipped.
                gettingFigures=false
            }
        }
    }

    var callback: ((List<FigureState>) -> Unit)? = null

    override fun provideFigures(count: Int, callback: (List<FigureState>) -> Unit) {
        // While a request is pending, further calls are dropped and their callbacks never run.
        if (this.gettingFigures){
            log.info("already getting figures, skip")
            return
        }
        this.callback = callback
        this.gettingFigures = true
        log.info("publish: queue: {}, message: {}", qNamer.clientSendGame(), MsgGetNextFigures(gameId))
        natsClient.publish(qNamer.clientSendGame(), MsgGetNextFigures(gameId))
    }
}
