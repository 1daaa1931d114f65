/*
 * Saves a single SavedGameState as pretty-printed JSON under one fixed file name, so each save
 * replaces the previous snapshot. loadOrNull returns null when the file is missing, blank or
 * cannot be parsed. clear, save and loadOrNull log failures instead of throwing.
 */
package com.valmeza.tetris.saved

import com.valmeza.common.store.LocalStore
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.slf4j.LoggerFactory

class SavedGameManager(
    private val store: LocalStore,
) {
    private val log = LoggerFactory.getLogger(SavedGameManager::class.java)
    /**
     * Unknown JSON properties are ignored, so a snapshot with fields this state class lacks still
     * parses.
     */
    private val mapper: ObjectMapper = jacksonObjectMapper()
        .registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Every read, write and delete uses this one name, so a store holds a single snapshot slot.
     */
    private val fileName: String = "current.json"

    fun exists(): Boolean = store.isExistsFile(fileName)

    fun clear() {
        try {
            log.info("[SavedGame] Clearing snapshot file '$fileName'")
            store.deleteFile(fileName)
        } catch (e: Exception) {
            log.error("[SavedGame] Failed to clear snapshot", e)
        }
    }

    fun save(state: SavedGameState) {
        try {
            val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(state)
            store.saveFile(fileName, json)
            log.info("[SavedGame] Saved snapshot to '$fileName' (chars=${json.length})")
        } catch (e: Exception) {
            log.error("[SavedGame] Failed to save snapshot", e)
        }
    }

    fun loadOrNull(): SavedGameState? {
        return try {
            if (!exists()) {
                log.info("[SavedGame] Snapshot not found ('$fileName')")
                return null
            }
            val json = store.loadFile(fileName)
            log.info("[SavedGame] Loaded snapshot text from '$fileName' (chars=${json.length})")
            // A blank file is treated as having no snapshot and is not backed up.
            if (json.isBlank()) {
                log.warn("[SavedGame] Snapshot content is blank")
                return null
            }
            try {
                val saved = mapper.readValue(json, SavedGameState::class.java)
                log.info("[SavedGame] Parsed snapshot successfully: elapsedMs=${saved.elapsedMs}, score=${saved.totalScore}")
                saved
            } catch (e: Exception) {
                log.error("[SavedGame] Failed to parse snapshot JSON", e)
                // Copies the unparseable text beside the original so it is kept for inspection. If
                // this backup fails, that is only logged, and null is still returned.
                try {
                    store.saveFile("$fileName.bak", json)
                    log.warn("[SavedGame] Backed up corrupted snapshot to '$fileName.bak'")
                } catch (be: Exception) {
                    log.error("[SavedGame] Failed to backup corrupted snapshot", be)
                }
                null
            }
        } catch (e: Exception) {
            log.error("[SavedGame] Unexpected error reading snapshot", e)
            null
        }
    }

    companion object {
        /**
         * Scopes the store under "saved_game/", so the snapshot becomes "saved_game/current.json"
         * relative to that store.
         */
        fun withPrefix(localStore: LocalStore): SavedGameManager {
            return SavedGameManager(localStore.byPrefix("saved_game/"))
        }
    }
}
