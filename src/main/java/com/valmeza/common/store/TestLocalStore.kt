/*
 * Keeps values and files in two in-memory maps, so keys and file names never collide and nothing
 * reaches disk.
 */
package com.valmeza.common.store

class TestLocalStore:LocalStore {
    private final val map = mutableMapOf<String, Any?>()
    private val files = mutableMapOf<String, ByteArray>()

    override fun put(key: String, value: Any): Unit {
        map[key] = value
    }

    override fun get(key: String): Any? {
        return map.get(key)
    }

    override fun <T> getOr(key: String, defaultValue: T): T {
        // A missing key gives defaultValue. The cast to T is not checked at run time, so a stored
        // value of another type is returned as it is.
        return map.get(key) as? T ?: defaultValue
    }

    override fun delete(key: String): Unit {
        map.remove(key)
    }

    /**
     * Contents live only in memory.
     */
    override fun save(): Unit {
    }

    override fun load(): Unit {
    }

    override fun isExistsFile(name: String): Boolean = files.containsKey(name)

    /**
     * A missing file reads as empty text, while loadFileBinary returns null for it.
     */
    override fun loadFile(name: String): String = files[name]?.toString(Charsets.UTF_8) ?: ""

    override fun saveFile(name: String, text: String) {
        files[name] = text.toByteArray()
    }

    override fun loadFileBinary(name: String): ByteArray? = files[name]

    override fun saveFileBinary(name: String, bytes: ByteArray) {
        files[name] = bytes
    }

    override fun deleteFile(name: String) {
        files.remove(name)
    }
}
