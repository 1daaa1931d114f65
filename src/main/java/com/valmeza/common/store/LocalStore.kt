package com.valmeza.common.store

/**
 * A key-value store. Persistence through save and load is left to implementations.
 * Files are named by relative paths such as "saved_game/current.json".
 */
interface LocalStore {
    fun put(key:String,value:Any):Unit
    operator fun get(key:String):Any?
    fun <T>getOr(key:String,defaultValue:T):T
    fun delete(key:String):Unit
    fun save():Unit
    fun load():Unit
    fun isExistsFile(name: String): Boolean
    /** Returns "" when the file does not exist. */
    fun loadFile(name: String): String
    fun saveFile(name: String, text: String)
    /** Returns null when the file does not exist. */
    fun loadFileBinary(name: String): ByteArray?
    fun saveFileBinary(name: String, bytes: ByteArray)
    fun deleteFile(name: String)

    /**
     * A view of this store that puts prefix before every key and file name.
     */
    fun byPrefix(prefix: String): LocalStore = PrefixedLocalStore(this, prefix)

    /**
     * The language saved by the settings screen, or null when none is saved.
     */
    fun getLang(): String? = get("tetris_language") as? String
}
