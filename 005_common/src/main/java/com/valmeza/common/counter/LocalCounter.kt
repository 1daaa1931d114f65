package com.valmeza.common.counter

class LocalCounter {
    companion object {
        private val counters = mutableMapOf<String, Long>()
        /**
         * A missing name starts at 0, so the first call returns 1.
         */
        fun inc(name: String): Long =
            counters.compute(name) { _, v ->
                (v ?: 0L) + 1L
            }!!

        fun inc(name: String, inc: Long): Long =
            counters.compute(name) { _, v ->
                (v ?: 0L) + inc
            }!!
        fun set(name: String, value:Long):Long  {
            counters[name] = value
            return get(name)
        }

        /**
         * Always returns 0, because the following read stores 0 for the name again.
         */
        fun clear(name: String):Long  {
            counters.remove(name)
            return get(name)
        }

        /**
         * Reading an unknown name stores 0 for it and returns 0.
         */
        fun get(name: String): Long = counters.compute(name) { _, v -> v ?: 0L!! }!!
    }
}


fun main() {
    val something = "something"
    println(" get(something): ${LocalCounter.get(something)}")
    println(" inc(something): ${LocalCounter.inc(something)}")
    println(" inc(something): ${LocalCounter.inc(something)}")
    println(" clear(something): ${LocalCounter.clear(something)}")
    println(" inc(something,14): ${LocalCounter.inc(something,14)}")
}
