/*
 * Produces pseudo-random numbers from a 48-bit linear congruential state using java.util.Random's
 * constants, so one seed replays one sequence. next advances the state and returns its top bits,
 * which the public methods turn into ints and longs.
 */
package com.valmeza.common.utils

/**
 * Генератор детерминированных случайных чисел, который дает одинаковый результат на всех платформах
 * для одинакового seed значения
 */
class RandomGenerator(initialSeed: Long = System.currentTimeMillis()) {
    var state = (initialSeed xor MULTIPLIER) and MASK
    
    private fun next(bits: Int): Int {
        state = (state * MULTIPLIER + ADDEND) and MASK
        // Keeps the top bits of the 48-bit state; next(31) shifts right by 17.
        return (state ushr (48 - bits)).toInt()
    }
    
    fun nextInt(): Int = next(32)
    
    fun nextInt(maxValue: Int): Int {
        if (maxValue <= 0) throw IllegalArgumentException("maxValue must be positive")
        
        // x and -x equals x only when a single bit is set; for 8, the product shifted by 31 keeps
        // 3 top bits, giving 0..7.
        if ((maxValue and -maxValue) == maxValue) {
            // maxValue является степенью 2
            return ((maxValue.toLong() * next(31)) shr 31).toInt()
        }
        
        var bits: Int
        var valRes: Int
        
        do {
            bits = next(31)
            valRes = bits % maxValue
        } while (bits - valRes + (maxValue - 1) < 0)
        
        return valRes
    }
    
    fun nextLong(): Long {
        return (next(32).toLong() shl 32) + next(32)
    }
    
    fun nextLong(maxValue: Long): Long {
        if (maxValue <= 0) throw IllegalArgumentException("maxValue must be positive")
        
        var bits: Long
        var valRes: Long
        
        do {
            // The mask stops the lower 32 bits from sign-extending, so the joined value is a
            // non-negative 63-bit number.
            bits = (next(31).toLong() shl 32) or (next(32).toLong() and 0xFFFFFFFFL)
            valRes = bits % maxValue
        } while (bits - valRes + (maxValue - 1) < 0)
        
        return valRes
    }

    companion object {
        private const val MULTIPLIER = 0x5DEECE66DL
        private const val ADDEND = 0xBL
        private const val MASK = 0xFFFFFFFFFFFFL
    }
}
