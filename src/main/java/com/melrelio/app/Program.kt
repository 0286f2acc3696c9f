/*
 * Holds one event found in a message, with its optional day and start time.
 */
package com.melrelio.app

import java.time.LocalDate
import java.time.LocalDateTime

data class Program(
    val title: String,
    val start: LocalDateTime?,
    val day: LocalDate?,
    val sender: String,
    val app: String,
    val text: String,
)
