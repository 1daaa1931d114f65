package com.valmeza.tetris.replay

import com.valmeza.common.store.LocalStore
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.smile.SmileFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.slf4j.LoggerFactory

/**
 * Service for saving and loading replays from LocalStore.
 *
 * Storage format:
 * - Serialization: SMILE (Binary JSON)
 * - Compression: GZIP
 * - File structure: Single file containing all replay events
 *
 * File naming:
 * - Replays: replays/{timestamp}.bin.gz (e.g., replays/1705843200000.bin.gz)
 *
 */
class ReplayStorage(
    private val localStore: LocalStore
) {
    private val log = LoggerFactory.getLogger(ReplayStorage::class.java)
    private val smileMapper = ObjectMapper(SmileFactory()).apply {
        registerModule(KotlinModule.Builder().build())
        // Unknown properties are skipped so replays carrying extra fields still deserialize into
        // ReplayData.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    /**
     * Save replay data to storage.
     *
     * Complete workflow:
     * 1. Determine file path: replays/{timestamp}.bin.gz
     * 2. Serialize ReplayData to SMILE format (binary JSON)
     * 3. Compress SMILE data with GZIP
     * 4. Save compressed data to file
     * 5. Log compression statistics
     *
     * @param replayData ReplayData object to save
     * @param timestamp Timestamp used as replay name
     * @return Replay ID (timestamp), or "" if failed
     */
    fun saveReplay(replayData: ReplayData, timestamp: Long): String {
        return try {
            val replayId = timestamp.toString()
            val fileName = getReplayFileName(replayId)

            val smileBytes = smileMapper.writeValueAsBytes(replayData)

            // toByteArray runs only after the inner use has closed the GZIPOutputStream, because
            // closing writes the gzip trailer; reading the buffer earlier would give a truncated
            // stream.
            val gzippedBytes = ByteArrayOutputStream().use { baos ->
                GZIPOutputStream(baos).use { gzip ->
                    gzip.write(smileBytes)
                }
                baos.toByteArray()
            }

            localStore.saveFileBinary(fileName, gzippedBytes)

            log.info(
                "Saved replay {}: {} bytes (Smile) -> {} bytes (gzipped), compression ratio: {}%",
                replayId,
                smileBytes.size,
                gzippedBytes.size,
                "%.1f".format(gzippedBytes.size.toFloat() / smileBytes.size * 100)
            )

            replayId
        } catch (e: Exception) {
            // Failures never propagate. The empty string is the only failure signal, so callers
            // must check for it before using the ID.
            log.error("Failed to save replay for timestamp {}", timestamp, e)
            ""
        }
    }

    /**
     * Load replay data from storage.
     *
     * Complete workflow:
     * 1. Find replay file path (replays/{replayId}.bin.gz)
     * 2. Check if file exists and is not empty
     * 3. Read compressed binary data
     * 4. Decompress GZIP and deserialize SMILE into ReplayData
     *
     * @return ReplayData, or null if missing or failed
     */
    fun loadReplay(replayId: String): ReplayData? {
        try {
            println("TETRIS: ReplayStorage.loadReplay called for replayId: $replayId")
            log.info("loadReplay called for replayId: {}", replayId)

            val fileName = getReplayFileName(replayId)
            log.info("Checking for file: {}", fileName)

            if (!localStore.isExistsFile(fileName)) {
                println("TETRIS: ERROR - Replay file not found: $fileName")
                log.error("Replay file not found: {}", fileName)
                return null
            }
            println("TETRIS: Replay file exists: $fileName")
            log.info("File exists, loading content...")

            val fileContent = localStore.loadFile(fileName)

            // An empty file is rejected here, before any binary read or decompression is
            // attempted.
            if (fileContent.isEmpty()) {
                log.error("Empty replay file: {}", fileName)
                return null
            }

            val gzippedBytes = localStore.loadFileBinary(fileName)
            if (gzippedBytes == null) {
                println("TETRIS: ERROR - Failed to load binary file")
                log.error("Failed to load binary file: {}", fileName)
                return null
            }

            log.info("Loaded binary file: {} bytes", gzippedBytes.size)

            log.info("Decompressing GZIP...")

            // The whole decompressed payload is held in memory. Data that is not valid gzip
            // throws, and the catch below turns that into null.
            val smileBytes = ByteArrayInputStream(gzippedBytes).use { bais ->
                GZIPInputStream(bais).use { gzip ->
                    gzip.readBytes()
                }
            }

            log.info("Decompressed: {} bytes", smileBytes.size)

            log.info("Deserializing from Smile...")
            val replayData = smileMapper.readValue(smileBytes, ReplayData::class.java)

            log.info(
                "Successfully loaded replay {}: {} bytes (gzipped) -> {} bytes (Smile), {} events",
                replayId,
                gzippedBytes.size,
                smileBytes.size,
                replayData.events.size
            )

            // Missing, empty and undecodable files all end in null, so callers cannot tell these
            // cases apart.
            return replayData
        } catch (e: Exception) {
            println("TETRIS: ERROR - Exception while loading replay: ${e.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
            log.error("Failed to load replay {}", replayId, e)
            return null
        }
    }

    /**
     * Delete errors are logged and swallowed; the caller gets no result either way.
     */
    fun deleteReplay(replayId: String) {
        try {
            val fileName = getReplayFileName(replayId)
            localStore.deleteFile(fileName)
            log.info("Deleted replay file: {}", fileName)
        } catch (e: Exception) {
            log.error("Failed to delete replay {}", replayId, e)
        }
    }

    fun hasReplay(replayId: String): Boolean {
        val fileName = getReplayFileName(replayId)
        return localStore.isExistsFile(fileName)
    }

    /**
     * The ID is inserted as given, so "1705843200000" becomes "replays/1705843200000.bin.gz".
     */
    private fun getReplayFileName(replayId: String): String {
        return "$REPLAY_DIR$replayId$REPLAY_EXTENSION"
    }

    companion object {

        private const val REPLAY_DIR = "replays/"
        private const val REPLAY_EXTENSION = ".bin.gz"

    }
}
