package com.valmeza.common.store

class TestLocalStore:LocalStore {
    private final val map = mutableMapOf<String, Any?>()

    override fun put(key: String, value: Any): Unit {
        // Stores value.toString(), so get returns a String, not the original object.
        map[key] = value.toString()
    }

    override fun get(key: String): Any? {
        return map.get(key)
    }

    override fun <T> getOr(key: String, any: T): T {
        return map.get(key) as? T ?: any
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

}
