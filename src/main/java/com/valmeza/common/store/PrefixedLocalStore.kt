/*
 * Forwards every LocalStore call to base and rewrites only the name argument, so with prefix "p1."
 * a put of "score" is stored in base as "p1.score".
 */
package com.valmeza.common.store

/**
 * Keys and file names of this view are those of the base store with prefix in front.
 */
class PrefixedLocalStore(private val base: LocalStore, private val prefix: String) : LocalStore {
    override fun put(key: String, value: Any) = base.put(prefix + key, value)
    override fun get(key: String): Any? = base[prefix + key]
    override fun <T> getOr(key: String, defaultValue: T): T = base.getOr(prefix + key, defaultValue)
    override fun delete(key: String) = base.delete(prefix + key)
    /**
     * save and load are not scoped to the prefix. They act on the whole base store, including keys
     * written under other prefixes.
     */
    override fun save() = base.save()
    override fun load() = base.load()
    override fun isExistsFile(name: String) = base.isExistsFile(prefix + name)
    override fun loadFile(name: String) = base.loadFile(prefix + name)
    override fun saveFile(name: String, text: String) = base.saveFile(prefix + name, text)
    override fun loadFileBinary(name: String) = base.loadFileBinary(prefix + name)
    override fun saveFileBinary(name: String, bytes: ByteArray) = base.saveFileBinary(prefix + name, bytes)
    override fun deleteFile(name: String) = base.deleteFile(prefix + name)
}
