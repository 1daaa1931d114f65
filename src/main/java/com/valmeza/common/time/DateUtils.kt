package com.valmeza.common.time

import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date

object DateUtils {
    
    // Форматтеры для переиспользования
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * Minutes and seconds only: hours are dropped, so 01:02:03 formats as "02:03".
     */
    private val timeFormat = DateTimeFormatter.ofPattern("mm:ss")
    
    /**
     * Форматирует дату в строку yyyy-MM-dd HH:mm
     */
    fun formatDate(date: Date): String {
        // Output follows the JVM default time zone and locale. The formatter is not thread-safe.
        return synchronized(dateFormat) { dateFormat.format(date) }
    }
    
    /**
     * Форматирует время LocalTime в формат mm:ss
     */
    fun formatTime(time: LocalTime): String {
        return time.format(timeFormat)
    }
}
