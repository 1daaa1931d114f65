package com.valmeza.common.time

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Отсчёт времени в секундах. Значение, заданное через [initTime], дальше растёт
 * вместе с System.nanoTime(); текущее значение возвращает [currentFloatTime].
 */
class LocalTime {

    companion object {
        val log: Logger = LoggerFactory.getLogger(LocalTime::class.java)

        var startFloatTime = 0.0f
        /**
         * Until initTime is called, elapsed time is measured from when this companion is first
         * initialized, starting from zero.
         */
        private var startNanoTime = System.nanoTime()

        /**
         * Задаёт начальное значение времени и запоминает момент вызова.
         *
         * @param time - начальное значение времени в секундах.
         */
        fun initTime(time: Float) {
            startFloatTime = time
            // Resets the reference point, so elapsed time restarts from this call.
            startNanoTime = System.nanoTime()
            log.debug("startFloatTime: {}", startFloatTime)
        }


        /**
         * Возвращает текущее время в секундах: начальное значение плюс время, прошедшее с вызова [initTime].
         */
        fun currentFloatTime(): Float {
            return currentFloatTime(System.nanoTime())
        }

        /**
         * Возвращает время в секундах для отметки [nanoTime], полученной из System.nanoTime().
         */
        fun currentFloatTime(nanoTime: Long): Float {
            // A mark taken before the last initTime gives a negative difference and a result below
            // startFloatTime.
            val timeInNs = nanoTime - startNanoTime
            // Example: 1_500_000_000 ns after initTime(10.0f) gives 11.5 seconds.
            return nano2float(timeInNs)
        }

        /**
         * Перевод дробного числа секунд в наносекунды
         */
        private fun float2nano(seconds: Float): Long {
            return (seconds * 1000000000).toLong()
        }

        /**
         * Перевод наносекунд в дробные секунды с прибавлением начального значения
         */
        private fun nano2float(time: Long): Float =
            time / 1.0e9f + startFloatTime
    }
}
