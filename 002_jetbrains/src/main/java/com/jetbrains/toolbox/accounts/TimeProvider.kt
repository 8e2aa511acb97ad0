package com.jetbrains.toolbox.accounts

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * The current time, for token timestamps and refresh schedules.
 */
class TimeProvider {
    fun nowInSeconds(): Long = Instant.now().epochSecond

    fun instantNow(): Instant = Instant.now()

    fun dateTimeNow(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)
}
