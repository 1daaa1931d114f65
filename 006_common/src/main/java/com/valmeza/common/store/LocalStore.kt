package com.valmeza.common.store

/**
 * A key-value store. Persistence through save and load is left to implementations.
 */
interface LocalStore {
    fun put(key:String,value:Any):Unit
    fun get(key:String):Any?
    fun <T>getOr(key:String,any:T):T
    fun delete(key:String):Unit
    fun save():Unit
    fun load():Unit
}
