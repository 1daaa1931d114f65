/*
 * Builds Jackson deserializers: converter returns a BiFunction that reads a byte array into clazz
 * with the supplied mapper. Any read error is logged and then rethrown.
 */
package com.valmeza.common.nats.converter

import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.function.BiFunction

class MsgConverter {
    companion object {
        val log: Logger = LoggerFactory.getLogger(MsgConverter::class.java)

        fun <T> converter(clazz: Class<T>):BiFunction<ObjectMapper,ByteArray,T>  { return BiFunction { mapper, array ->  convert(mapper, clazz, array) } }

        private fun <T> convert(mapper: ObjectMapper, clazz: Class<T>, data: ByteArray):T {
            try {
                return mapper.readValue(data, clazz)
            }
            catch (e:Exception) {
                log.error("can't read message",e)
                // Rethrows after logging so callers still see the parse failure.
                throw e
            }
        }
    }

}
