/*
 * Keeps named Long counters in one map shared by every caller in the process, with each call
 * synchronized; main prints a sample sequence.
 */
package com.valmeza.common.counter

class LocalCounter {
    companion object{
        private val counters = mutableMapOf<String, Long>()
        
        @Synchronized
        fun inc( name: String ): Long = counters.compute(name) { _, v -> if (v==null) 1 else v +1 } !!
        
        /**
         * The step is added as given, so a negative inc lowers the count, and an unknown name
         * starts at inc itself.
         */
        @Synchronized
        fun inc( name: String, inc: Long ): Long = counters.compute(name) { _, v -> if (v==null) inc else v +inc } !!
        
        @Synchronized
        fun set( name: String, value: Long ): Long {
            counters[name] = value
            return get( name )
        }
        
        @Synchronized
        fun clear( name: String ): Long {
            counters.remove(name)
            // The read-back goes through get, which stores a fresh zero entry, so clear always
            // returns 0.
            return get( name )
        }
        
        /**
         * compute stores 0 for an unknown name, so get, and clear after its removal, leave a zero
         * entry in the map.
         */
        @Synchronized
        fun get( name: String ): Long = counters.compute(name) { _, v -> v ?: 0 } !!
    }
}


fun main() {
    val something = "something"
    println(" get(something): ${LocalCounter.get(something)}")
    println(" inc(something): ${LocalCounter.inc(something)}")
    println(" inc(something): ${LocalCounter.inc(something)}")
    println(" clear(something): ${LocalCounter.clear(something)}")
    // Prints 0, 1, 2, 0, then 14, because clear reset the count.
    println(" inc(something,14): ${LocalCounter.inc(something,14)}")
}
