/*
 * Stores Tetris high scores in a local key-value store, with one entry per combination of game
 * duration and figure set. Each entry is kept as Base64-encoded JSON followed by a SHA-256
 * checksum. Saving splits a table by configuration and moves embedded replays out to
 * ReplayStorage, so each entry keeps only a replay id. Loading reads every configuration key,
 * checks it and merges the results. If a stored replay type can no longer be read, the replay data
 * is removed and the JSON is parsed again. Construction loads the store and then runs a one-time
 * pass that removes replay references that cannot be loaded.
 */
package com.valmeza.tetris.highscore

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.replay.ReplayData
import com.valmeza.tetris.replay.ReplayStorage
import com.valmeza.tetris.ui.states.TetrisNewGameState
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.LoggerFactory
import java.security.MessageDigest
import java.util.Base64

/** Enhanced high score store that separates high scores by configuration */
class EnhancedHighScoreStore(private val localStore: LocalStore) : HighScoreStore {

    /**
     * The logger is shared by every save, load and migration step. Most failures are logged here
     * and swallowed instead of being thrown to the caller.
     */
    private val log = LoggerFactory.getLogger(EnhancedHighScoreStore::class.java)
    /**
     * The Kotlin module lets Jackson build HighScoreTable and its entries through Kotlin
     * constructors. The unknown-property setting is applied in init, before the migration first
     * uses this mapper.
     */
    private val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    /**
     * The replay storage is built on the same LocalStore, so externalized replays share the
     * store's load and save cycle.
     */
    private val replayStorage = ReplayStorage(localStore)

    companion object {
        // A full key adds the duration and the figure set, for example
        // "tetris_enhanced_high_scores_5min_standard".
        private const val ENHANCED_HIGH_SCORES_KEY_PREFIX = "tetris_enhanced_high_scores"
        // This Boolean flag is set after the migration pass. It stays unset if the pass throws, so
        // the pass runs again on the next construction.
        private const val MIGRATION_FLAG_KEY = "tetris_replays_migrated_to_binary"
    }

    init {
        // The store is loaded before anything else. The migration below reads configuration keys
        // and the migration flag from it.
        localStore.load()
        // Configure ObjectMapper to ignore unknown properties for backward compatibility
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        // Migrate old replays unless already done
        migrateOldReplaysIfNeeded()
    }

    /** Creates a unique key for enhanced high scores based on configuration */
    private fun getEnhancedHighScoreKey(
            gameDurationMinutes: Int,
            useAdvancedFigures: Boolean
    ): String {
        // Example: 3 minutes with advanced figures gives
        // "tetris_enhanced_high_scores_3min_advanced". Every duration and flag pair maps to
        // exactly one key.
        val figureType = if (useAdvancedFigures) "advanced" else "standard"
        return "${ENHANCED_HIGH_SCORES_KEY_PREFIX}_${gameDurationMinutes}min_$figureType"
    }

    /** Calculates a SHA-256 checksum for data integrity */
    private fun calculateChecksum(data: String): String {
        // A new MessageDigest is created on each call, so calls share no digest state.
        val digest = MessageDigest.getInstance("SHA-256")
        // The text is converted to bytes with Kotlin's default UTF-8 charset. decodeData turns
        // bytes back into a String with the same charset, so checksums match across a round trip.
        val hash = digest.digest(data.toByteArray())
        // The hash is Base64-encoded so that it can be appended to the stored string as plain
        // text.
        return Base64.getEncoder().encodeToString(hash)
    }

    /** Encodes data with base64 and appends checksum */
    private fun encodeData(jsonData: String): String {
        val encoder = Base64.getEncoder()
        // The JSON is Base64-encoded rather than stored raw. The standard Base64 alphabet has no
        // '.', which leaves the separator below unambiguous.
        val base64Data = encoder.encodeToString(jsonData.toByteArray())
        // The checksum covers the plain JSON, not the Base64 text. decodeData therefore checks it
        // only after decoding.
        val checksum = calculateChecksum(jsonData)
        // The result has the form "<base64 json>.<base64 sha256>".
        return "$base64Data.$checksum"
    }

    /** Decodes data from base64 and verifies checksum */
    private fun decodeData(encodedData: String): String? {
        return try {
            // Both halves are standard Base64, so a well-formed value contains exactly one '.'.
            // Any other count is rejected.
            val parts = encodedData.split(".")
            if (parts.size != 2) {
                log.error("Invalid encoded data format: expected base64.checksum")
                return null
            }

            val base64Data = parts[0]
            val storedChecksum = parts[1]

            val decoder = Base64.getDecoder()
            // Malformed Base64 makes decode throw an exception. The catch below turns that into a
            // null result.
            val jsonData = String(decoder.decode(base64Data))
            val calculatedChecksum = calculateChecksum(jsonData)

            // A mismatch means the value was altered or damaged. Callers treat null as "no usable
            // data" for that key.
            if (calculatedChecksum != storedChecksum) {
                log.error("Checksum verification failed for enhanced high scores")
                return null
            }

            jsonData
        } catch (e: Exception) {
            log.error("Failed to decode enhanced high scores data", e)
            null
        }
    }

    override fun saveHighScores(highScores: HighScoreTable) {
        try {
            // Group scores by configuration
            val groupedScores =
                    highScores.entries.groupBy {
                        // Entries are grouped by the pair (duration, advanced flag). Only
                        // configurations that appear in the given table are rewritten. Keys for
                        // configurations absent from the table keep their previous stored value.
                        it.gameDurationMinutes to it.usedAdvancedFigures
                    }

            // Save each configuration group separately
            groupedScores.forEach { (configuration, entries) ->
                val (gameDurationMinutes, useAdvancedFigures) = configuration
                val configHighScores =
                        HighScoreTable().apply {
                            entries.forEach { entry ->
                                // Only store replayId reference, not embedded data
                                val processedEntry =
                                        if (entry.replayData != null &&
                                                        entry.replayId.isNullOrEmpty()
                                        ) {
                                            // Save replay and update with ID reference
                                            val replayId =
                                                    replayStorage.saveReplay(
                                                            entry.replayData,
                                                            entry.timestamp
                                                    )
                                            // An empty id is treated as a failed save. The replay
                                            // then stays embedded in the entry, so it is not lost.
                                            if (replayId.isNotEmpty()) {
                                                // The entry is replaced with a copy that holds only
                                                // the id. The replay bytes live in ReplayStorage
                                                // instead of the score JSON.
                                                entry.copy(replayData = null, replayId = replayId)
                                            } else {
                                                log.warn(
                                                        "Failed to save replay for entry {}, keeping embedded",
                                                        entry.timestamp
                                                )
                                                entry
                                            }
                                        } else {
                                            // Entries that already have a replay id, or have no
                                            // replay at all, are stored unchanged.
                                            entry
                                        }
                                addScore(processedEntry)
                            }
                        }

                val key =
                        getEnhancedHighScoreKey(gameDurationMinutes, useAdvancedFigures)
                val jsonString = objectMapper.writeValueAsString(configHighScores)
                val encodedData = encodeData(jsonString)
                // Each configuration overwrites its own key. save() is reached only after every
                // group has been put, and an exception skips it.
                localStore.put(key, encodedData)
            }

            localStore.save()
            log.info("Enhanced high scores saved successfully with encoding and checksum")
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so a caller cannot tell whether the save
            // succeeded.
            log.error("Failed to save enhanced high scores", e)
        }
    }

    /**
     * Only durations listed in TetrisNewGameState.GAME_DURATIONS are read. Keys saved for any
     * other duration are stored but never loaded here. Each key is handled on its own, so one bad
     * key does not hide the others.
     */
    override fun loadHighScores(): HighScoreTable {
        return try {
            val allScores = HighScoreTable()

            // Load scores from all possible configurations
            TetrisNewGameState.GAME_DURATIONS.forEach { gameDurationMinutes ->
                listOf(false, true).forEach { useAdvancedFigures ->
                    val key = getEnhancedHighScoreKey(gameDurationMinutes, useAdvancedFigures)
                    val encodedJson = localStore.get(key)
                    // A missing key or a non-String value is skipped without a log entry.
                    if (encodedJson is String && encodedJson.isNotEmpty()) {
                        try {
                            val decodedJson = decodeData(encodedJson)
                            if (decodedJson != null) {
                                try {
                                    val configHighScores =
                                            objectMapper.readValue<HighScoreTable>(decodedJson)
                                    configHighScores.entries.forEach { entry ->
                                        allScores.addScore(entry)
                                    }
                                } catch (e: InvalidTypeIdException) {
                                    log.warn(
                                            "Incompatible replay data format in key: $key, stripping replay data"
                                    )
                                    val cleanedJson = stripReplayDataFromJson(decodedJson)
                                    val configHighScores =
                                            objectMapper.readValue<HighScoreTable>(cleanedJson)
                                    configHighScores.entries.forEach { entry ->
                                        allScores.addScore(entry)
                                    }
                                }
                            } else {
                                log.warn("Failed to decode enhanced high scores for key: $key")
                            }
                        } catch (e: Exception) {
                            log.error("Failed to parse enhanced high scores for key: $key", e)
                        }
                    }
                }
            }

            allScores
        } catch (e: Exception) {
            log.error("Failed to load enhanced high scores", e)
            // An unexpected failure outside the per-key handling produces an empty table instead
            // of an exception.
            HighScoreTable()
        }
    }

    override fun loadStandardHighScores(): HighScoreTable {
        // All keys are read and then filtered by the advanced flag. This costs a full load on
        // every call.
        val allScores = loadHighScores()
        val standardScores = HighScoreTable()

        allScores.entries.filter { !it.usedAdvancedFigures }.forEach { standardScores.addScore(it) }

        return standardScores
    }

    override fun loadAdvancedHighScores(): HighScoreTable {
        val allScores = loadHighScores()
        val advancedScores = HighScoreTable()

        // Only entries whose advanced flag is true are copied, the opposite filter of
        // loadStandardHighScores.
        allScores.entries.filter { it.usedAdvancedFigures }.forEach { advancedScores.addScore(it) }

        return advancedScores
    }

    /**
     * This follows the same decode and retry path as loadHighScores, but for a single key. Here a
     * failed retry falls to the outer catch and produces an empty table.
     */
    override fun loadHighScoresForConfiguration(
            gameDurationMinutes: Int,
            useAdvancedFigures: Boolean
    ): HighScoreTable {
        return try {
            val key = getEnhancedHighScoreKey(gameDurationMinutes, useAdvancedFigures)
            val encodedJson = localStore.get(key)
            if (encodedJson is String && encodedJson.isNotEmpty()) {
                val decodedJson = decodeData(encodedJson)
                if (decodedJson != null) {
                    try {
                        objectMapper.readValue<HighScoreTable>(decodedJson)
                    } catch (e: InvalidTypeIdException) {
                        log.warn(
                                "Incompatible replay data format detected, stripping replay data and reloading"
                        )
                        val cleanedJson = stripReplayDataFromJson(decodedJson)
                        objectMapper.readValue<HighScoreTable>(cleanedJson)
                    }
                } else {
                    log.warn(
                            "Failed to decode enhanced high scores for configuration: $gameDurationMinutes minutes, advanced figures: $useAdvancedFigures"
                    )
                    HighScoreTable()
                }
            } else {
                // A missing or empty key means no scores have been saved for this configuration.
                HighScoreTable()
            }
        } catch (e: Exception) {
            log.error(
                    "Failed to load enhanced high scores for configuration: $gameDurationMinutes minutes, advanced figures: $useAdvancedFigures",
                    e
            )
            HighScoreTable()
        }
    }

    /**
     * Parses the JSON as a tree and sets each entry's "replayData" to JSON null, leaving every
     * other field as it is. Trees without an "entries" array are written back unchanged.
     */
    private fun stripReplayDataFromJson(json: String): String {
        return try {
            val tree = objectMapper.readTree(json)
            if (tree.has("entries") && tree.get("entries").isArray) {
                val entries = tree.get("entries") as ArrayNode
                entries.forEach { entryNode ->
                    if (entryNode is ObjectNode &&
                                    entryNode.has("replayData")
                    ) {
                        // Only entries that already have the field are changed, so no new field is
                        // added to the others.
                        entryNode.put("replayData", null as String?)
                    }
                }
            }
            objectMapper.writeValueAsString(tree)
        } catch (e: Exception) {
            log.error("Failed to strip replay data from JSON", e)
            // Return original if parsing fails
            json
        }
    }

    /** Load replay for a given high score entry */
    fun loadReplayForEntry(entry: HighScoreEntry): ReplayData? {
        return try {
            System.out.println(
                    "TETRIS: loadReplayForEntry - timestamp=${entry.timestamp}, replayId=${entry.replayId}, hasEmbedded=${entry.replayData != null}"
            )
            log.info(
                    "loadReplayForEntry: timestamp={}, replayId={}, hasEmbedded={}",
                    entry.timestamp,
                    entry.replayId,
                    entry.replayData != null
            )

            // First try embedded replay
            if (entry.replayData != null) {
                log.info("Returning embedded replay data")
                return entry.replayData
            }

            // Then try loading from file
            if (!entry.replayId.isNullOrEmpty()) {
                log.info("Loading replay from file: {}", entry.replayId)
                val replay = replayStorage.loadReplay(entry.replayId)
                if (replay != null) {
                    log.info("Successfully loaded replay: {} events", replay.events.size)
                } else {
                    log.error("Failed to load replay from file: {}", entry.replayId)
                }
                // This may be null when ReplayStorage cannot load the id. The migration treats
                // that null as a broken replay.
                return replay
            }

            log.warn("No replay available for entry {}", entry.timestamp)
            null
        } catch (e: Exception) {
            log.error("Error loading replay for entry {}", entry.timestamp, e)
            // Any exception is turned into null, which the migration also treats as a broken
            // replay.
            null
        }
    }

    /**
     * Clears replays that can no longer be loaded from the stored high scores. Runs once, guarded
     * by a flag in the local store.
     */
    private fun migrateOldReplaysIfNeeded() {
        try {
            // Check if migration already done
            val migrationDone: Boolean = localStore.getOr(MIGRATION_FLAG_KEY, false)
            if (migrationDone) {
                log.info("Old replays already migrated, skipping check")
                return
            }

            log.info("Starting migration check for old replays...")
            var totalEntries = 0
            var clearedReplays = 0
            var needsSave = false

            // Check all high score entries
            TetrisNewGameState.GAME_DURATIONS.forEach { gameDurationMinutes ->
                listOf(false, true).forEach { useAdvancedFigures ->
                    val configHighScores =
                            loadHighScoresForConfiguration(gameDurationMinutes, useAdvancedFigures)
                    if (configHighScores.entries.isNotEmpty()) {
                        var configurationModified = false
                        val updatedHighScores = HighScoreTable()

                        configHighScores.entries.forEach { entry ->
                            totalEntries++

                            // Entries without any replay are kept as they are
                            if (entry.replayId.isNullOrEmpty() && entry.replayData == null) {
                                updatedHighScores.addScore(entry)
                                return@forEach
                            }

                            // An entry with embedded replay data always resolves here, so only
                            // id-based replays can be cleared.
                            val replay = loadReplayForEntry(entry)
                            if (replay == null) {
                                // Replay is broken, clear it
                                log.warn(
                                        "Clearing broken replay for entry: timestamp={}, score={}",
                                        entry.timestamp,
                                        entry.score
                                )
                                System.out.println(
                                        "TETRIS: Clearing broken replay for entry: timestamp=${entry.timestamp}, score=${entry.score}"
                                )

                                // Both replay fields are removed while the score entry itself is
                                // kept.
                                updatedHighScores.addScore(
                                        entry.copy(replayData = null, replayId = null)
                                )
                                clearedReplays++
                                configurationModified = true
                            } else {
                                updatedHighScores.addScore(entry)
                            }
                        }

                        // Save modified configuration immediately
                        if (configurationModified) {
                            val key =
                                    getEnhancedHighScoreKey(gameDurationMinutes, useAdvancedFigures)
                            // The rewritten table is stored directly, without the replay
                            // externalization done in saveHighScores. Any embedded replays remain
                            // embedded.
                            val jsonString = objectMapper.writeValueAsString(updatedHighScores)
                            val encodedData = encodeData(jsonString)
                            localStore.put(key, encodedData)
                            needsSave = true
                        }
                    }
                }
            }

            // Save updated high scores if needed
            if (needsSave) {
                // One save commits every modified configuration at once.
                localStore.save()
                log.info(
                        "Migration complete: checked {} entries, cleared {} broken replays",
                        totalEntries,
                        clearedReplays
                )
                System.out.println(
                        "TETRIS: Migration complete: checked $totalEntries entries, cleared $clearedReplays broken replays"
                )
            } else {
                log.info("Migration complete: checked {} entries, no broken replays found", totalEntries)
                System.out.println(
                        "TETRIS: Migration complete: checked $totalEntries entries, no broken replays found"
                )
            }

            // Mark migration as done
            localStore.put(MIGRATION_FLAG_KEY, true)
            localStore.save()
        } catch (e: Exception) {
            // Failures are logged but not rethrown, so construction still succeeds. Because the
            // flag is not set, the scan runs again next time.
            log.error("Failed to migrate old replays", e)
            System.out.println("TETRIS: ERROR - Failed to migrate old replays: ${e.message}")
            e.printStackTrace()
        }
    }
}
