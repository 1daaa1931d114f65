/*
 * Converts replay data to and from JSON text with a Jackson mapper set up for Kotlin classes.
 */
package com.valmeza.tetris.replay

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

class ReplaySerializer {
    private val objectMapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().build())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun serialize(replay: ReplayData): String {
        return objectMapper.writeValueAsString(replay)
    }

    fun deserialize(json: String): ReplayData {
        return objectMapper.readValue(json)
    }
}
