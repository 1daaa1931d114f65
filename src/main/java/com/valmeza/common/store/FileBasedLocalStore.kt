package com.valmeza.common.store

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.io.IOException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Simple file-based implementation of LocalStore.
 * - Keeps data in a local JSON file.
 * - Uses Jackson to load/save.
 * - Provides methods to put/get/delete key-value pairs directly in memory, then call save() explicitly.
 *
 * Usage:
 * 1) Init with a file path: localStore.init("settings.json")
 * 2) Call operations: put("myKey", 123), get("myKey"), delete("myKey")
 * 3) Persist at any time: localStore.save()
 * 4) (Optional) localStore.load() to reload from disk
 * Files live in a folder beside the JSON file, named after it: settings.json keeps them in settings/.
 */
open class FileBasedLocalStore : LocalStore {
    private val log: Logger = LoggerFactory.getLogger(FileBasedLocalStore::class.java)

    private val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val dataMap: MutableMap<String, Any> = mutableMapOf()

    /**
     * Used when init() is never called; the path is resolved against the working directory.
     */
    private var file: File = File("settings.json")

    /**
     * Initialize store with a given file path.
     * Attempt to load existing data if the file exists.
     */
    fun init(filename: String) {
        file = File(filename)
        load()
    }

    /**
     * Load the local store from the JSON file.
     */
    override fun load() {
        // A missing file leaves the in-memory map as it is; nothing is cleared.
        if (!file.exists()) {
            log.info("Store file does not exist: ${file.absolutePath}")
            return
        }
        try {
            val json = file.readText()
            if (json.isNotEmpty()) {
                // The map is replaced only after a full parse, so an empty or malformed file keeps
                // the previous contents. Numbers and nested objects come back as Jackson's default
                // types, not the types that were put.
                val loadedMap: MutableMap<String, Any> = objectMapper.readValue(json)
                dataMap.clear()
                dataMap.putAll(loadedMap)
                log.info("Loaded data from ${file.absolutePath}")
            }
        } catch (e: IOException) {
            log.error("Failed to load data from ${file.absolutePath}", e)
        } catch (e: Exception) {
            // Could be JSON parse error, etc.
            log.error("Error parsing JSON from ${file.absolutePath}", e)
        }
    }

    /**
     * Save the local store into a JSON file.
     */
    override fun save() {
        try {
            // Ensure directories exist
            file.parentFile?.mkdirs()
            val json = objectMapper.writeValueAsString(dataMap)
            file.writeText(json)
            log.info("Saved data to ${file.absolutePath}")
        } catch (e: IOException) {
            log.error("Failed to save data to ${file.absolutePath}", e)
        } catch (e: Exception) {
            log.error("Error converting data to JSON", e)
        }
    }

    /**
     * Put a key-value pair in the store (in-memory only).
     * Save to disk by calling save() explicitly.
     */
    override fun put(key: String, value: Any) {
        dataMap[key] = value
    }

    /**
     * Get a value by key from the store (in-memory only).
     */
    override fun get(key: String): Any? {
        return dataMap[key]
    }

    /**
     * Delete a key from the store (in-memory only).
     * Save to disk by calling save() explicitly.
     */
    override fun delete(key: String) {
        dataMap.remove(key)
    }

    /**
     * Retrieve a value or return a default if the key is missing or null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getOr(key: String, defaultValue: T): T {
        // The unchecked cast does not check T here, so a stored value of another type, such as a
        // number read back from JSON, fails only where the caller uses it.
        return (dataMap[key] ?: defaultValue) as T
    }

    private fun fileOf(name: String) = File(File(file.absoluteFile.parentFile, file.nameWithoutExtension), name)

    override fun isExistsFile(name: String): Boolean = fileOf(name).isFile

    override fun loadFile(name: String): String = fileOf(name).takeIf { it.isFile }?.readText() ?: ""

    override fun saveFile(name: String, text: String) = saveFileBinary(name, text.toByteArray())

    override fun loadFileBinary(name: String): ByteArray? = fileOf(name).takeIf { it.isFile }?.readBytes()

    override fun saveFileBinary(name: String, bytes: ByteArray) {
        val f = fileOf(name)
        f.parentFile.mkdirs()
        f.writeBytes(bytes)
    }

    override fun deleteFile(name: String) {
        fileOf(name).delete()
    }
}
