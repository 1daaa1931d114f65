package com.valmeza.common.store

class TestLocalStore : LocalStore {

    private val map = mutableMapOf<String, Any>()

    override fun put(key: String, value: Any) {
        // Values are stored as their toString() form, so get returns a String, not the original
        // object.
        map[key] = value.toString()
    }

    override fun get(key: String): Any? {
        return map[key]
    }

    override fun <T> getOr(key: String, any: T): T {
        return map[key] as T? ?: any
    }

    override fun delete(key: String) {
        map.remove(key)
    }

    override fun save() {}

    override fun load() {}
}
