/*
 * Turns dates into "yyyy-MM-dd HH:mm" text and times into minutes-and-seconds text through two
 * shared formatters.
 */
package com.valmeza.tetris.common

import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date

object TetrisUtils {

    fun formatDate(date:Date) : String = dateFormat.format(date)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    fun formatTime(time:LocalTime) : String = time.format(timeFormat)
    /**
     * Hours are not shown, so 1:02:05 prints as "02:05".
     */
    private val timeFormat = DateTimeFormatter.ofPattern("mm:ss")
}
