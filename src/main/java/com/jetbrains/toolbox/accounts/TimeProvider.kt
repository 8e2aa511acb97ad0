/*
 * Supplies the current time in three forms, read fresh on each call: epoch seconds, an Instant,
 * and a LocalDateTime in UTC.
 */
package com.jetbrains.toolbox.accounts

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

class TimeProvider {
    fun nowInSeconds(): Long = Instant.now().epochSecond

    fun instantNow(): Instant = Instant.now()

    fun dateTimeNow(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)
}
