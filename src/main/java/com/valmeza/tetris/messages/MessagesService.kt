package com.valmeza.tetris.messages

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.reflect.Modifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MessagesService {

    val log: Logger = LoggerFactory.getLogger(MessagesService::class.java)
    // Locale files also hold default-block keys (such as "exit") that Messages has no field for.
    val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * English is always loaded first, so any field or key the requested language lacks keeps its
     * English text. An unknown locale with no file yields English only.
     */
    fun load(locale: String): Messages {
        val messages = Messages()

        // Сначала всегда загружаем английский язык.
        loadLanguageIntoMessages("en", messages)

        // Если запрошенный язык не en, загружаем его поверх английского.
        if (locale != "en") {
            loadLanguageIntoMessages(locale, messages)
        }

        return messages
    }

    private fun loadLanguageIntoMessages(locale: String, messages: Messages) : Messages {
        val langRes = "/messages/$locale.json"
        log.info("Loading language file: $langRes")

        // A missing resource is skipped without error and messages comes back unchanged.
        val res = javaClass.getResourceAsStream(langRes)
        if (res != null) {
            val content = res.use { it.readBytes() }

            // Читаем основные поля
            val tempMessages = mapper.readValue(content, Messages::class.java)

            // Применяем только те поля, которые были установлены
            Messages::class.java.declaredFields.forEach { field ->
                if (!Modifier.isStatic(field.modifiers) && field.name != "map") {
                    field.isAccessible = true
                    try {
                        val value = field.get(tempMessages)
                        // Null and the "<not set>" marker count as absent, so they never overwrite
                        // a value already taken from English.
                        if (value != null && value != Messages.DEF) {
                            field.set(messages, value)
                        }
                    } catch (e: IllegalAccessException) {
                        log.warn("Cannot set field ${field.name}: ${e.message}")
                    }
                }
            }

            // Читаем map значения
            val map = mapper.readValue(content, object : TypeReference<HashMap<String, String>>() {})
            messages.map.putAll(map)
        }

        return messages
    }
}
