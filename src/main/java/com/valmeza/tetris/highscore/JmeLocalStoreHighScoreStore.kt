/*
 * Persists high-score tables through a LocalStore as JSON strings, one key per pair of game
 * duration and figure set. Saving groups entries by that pair, sorts and caps each group through
 * HighScoreTable.addScore, writes each group under its key, then calls save once. Loading reads
 * every key built from TetrisNewGameState.GAME_DURATIONS crossed with both figure settings and
 * merges them into one table, which addScore again sorts and caps. The standard and advanced
 * loaders filter that merged table, while the per-configuration loader reads a single key. Errors
 * are logged and replaced by empty tables rather than thrown.
 */
package com.valmeza.tetris.highscore

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implementation of HighScoreStore using JME LocalStore
 * Stores high scores in JSON format organized by game configuration
 */
class JmeLocalStoreHighScoreStore(private val localStore: LocalStore) : HighScoreStore {
    
    private val log: Logger = LoggerFactory.getLogger(JmeLocalStoreHighScoreStore::class.java)
    /**
     * The Kotlin module lets Jackson build the data classes through their constructors.
     */
    private val objectMapper: ObjectMapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().build())

    
    companion object {
        private const val HIGH_SCORES_KEY_PREFIX = "tetris_high_scores"
    }
    
    /**
     * The store is loaded once at construction so later get calls see persisted values, and
     * unknown JSON properties are ignored so stored data with extra fields still parses.
     */
    init {
        localStore.load()
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    
    /**
     * Generate storage key for specific game configuration
     */
    private fun getHighScoreKey(gameDurationMinutes: Int, useAdvancedFigures: Boolean): String {
        // For example, 5 minutes with advanced figures gives the key
        // tetris_high_scores_5min_advanced.
        val figureType = if (useAdvancedFigures) "advanced" else "standard"
        return "${HIGH_SCORES_KEY_PREFIX}_${gameDurationMinutes}min_${figureType}"
    }
    
    override fun saveHighScores(highScores: HighScoreTable) {
        try {

            // Group scores by configuration and save separately
            val groupedScores = highScores.entries.groupBy { 
                Pair(it.gameDurationMinutes, it.usedAdvancedFigures) 
            }
            
            // Only configurations present in the table are written, so keys for other
            // configurations keep whatever they held before.
            groupedScores.forEach { (config, entries) ->
                val (duration, advanced) = config
                // addScore keeps each group sorted by descending score and at most MAX_ENTRIES
                // long.
                val configScores = HighScoreTable().apply {
                    entries.forEach { addScore(it) }
                }
                
                val key = getHighScoreKey(duration, advanced)
                val jsonString = objectMapper.writeValueAsString(configScores)
                localStore.put(key, jsonString)
            }
            
            // Save to persistent storage
            localStore.save()
            log.info("High scores saved successfully as JSON")
            
        } catch (e: Exception) {
            log.error("Failed to save high scores", e)
        }
    }
    
    override fun loadHighScores(): HighScoreTable {
        return try {
            val allScores = HighScoreTable()
            
            // Load scores for all possible configurations
            TetrisNewGameState.GAME_DURATIONS.forEach { duration ->

                listOf(false, true).forEach { advanced ->
                    val key = getHighScoreKey(duration, advanced)
                    // A missing or non-string value becomes null, and that configuration is
                    // skipped.
                    val jsonString = localStore.get(key) as? String
                    
                    if (!jsonString.isNullOrEmpty()) {
                        // Parse failures are caught per key, so one unreadable entry drops only
                        // its own configuration.
                        try {
                            val configScores = objectMapper.readValue<HighScoreTable>(jsonString)
                            // The merged table is capped at MAX_ENTRIES overall, so across all
                            // configurations only the 30 highest scores remain.
                            configScores.entries.forEach { allScores.addScore(it) }
                        } catch (e: Exception) {
                            log.error("Failed to parse high scores for key: $key", e)
                        }
                    }
                }
            }
            
            allScores
            
        } catch (e: Exception) {
            log.error("Failed to load high scores", e)
            HighScoreTable()
        }
    }
    
    override fun loadStandardHighScores(): HighScoreTable {
        val allScores = loadHighScores()
        val standardScores = HighScoreTable()
        
        // This filters the merged, already capped table, so standard entries pushed out by higher
        // advanced scores are not returned.
        allScores.entries.filter { !it.usedAdvancedFigures }.forEach { standardScores.addScore(it) }
        
        return standardScores
    }
    
    override fun loadAdvancedHighScores(): HighScoreTable {
        val allScores = loadHighScores()
        val advancedScores = HighScoreTable()
        
        allScores.entries.filter { it.usedAdvancedFigures }.forEach { advancedScores.addScore(it) }
        
        return advancedScores
    }
    
    override fun loadHighScoresForConfiguration(gameDurationMinutes: Int, useAdvancedFigures: Boolean): HighScoreTable {
        return try {
            val key = getHighScoreKey(gameDurationMinutes, useAdvancedFigures)
            val jsonString = localStore.get(key) as? String
            
            if (!jsonString.isNullOrEmpty()) {
                // The stored list is returned as written, without being sorted or capped again.
                objectMapper.readValue<HighScoreTable>(jsonString)
            } else {
                HighScoreTable()
            }
            
        } catch (e: Exception) {
            log.error("Failed to load high scores for configuration: $gameDurationMinutes minutes, advanced figures: $useAdvancedFigures", e)
            HighScoreTable()
        }
    }
}
