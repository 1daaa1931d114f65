package com.valmeza.common.nats.converter

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.function.BiFunction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MsgConverter {

    companion object {
        val log: Logger = LoggerFactory.getLogger(this::class.java)

        /**
         * Returns a reusable function that deserializes message bytes into clazz with whichever
         * mapper the caller supplies.
         */
        fun <T> converter(clazz: Class<T>): BiFunction<ObjectMapper, ByteArray, T> {
            return BiFunction { mapper: ObjectMapper, array: ByteArray ->
                convert(mapper, clazz, array) }
        }

        private fun <T> convert(mapper: ObjectMapper, clazz: Class<T>, data: ByteArray): T {
            try {
                return mapper.readValue(data, clazz)
            } catch (e: Exception) {
                log.error("can't read message", e)
                throw e
            }
        }
    }
}
