/*
 * Checks how FusEnums.Uptime.of sorts a duration into a range.
 */
package com.jetbrains.toolbox.fus

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals

class FusEnumsTest {
    @Test
    fun `an uptime falls in the first range whose bound lies above it`() {
        assertEquals(FusEnums.Uptime.UNDER_1_MINUTE, FusEnums.Uptime.of(Duration.ofSeconds(59)))
        // 59 seconds is under a minute, but exactly one minute is already in the under-one-hour
        // range, so each bound is exclusive.
        assertEquals(FusEnums.Uptime.UNDER_1_HOUR, FusEnums.Uptime.of(Duration.ofMinutes(1)))
        assertEquals(FusEnums.Uptime.UNDER_1_WEEK, FusEnums.Uptime.of(Duration.ofDays(1)))
        assertEquals(FusEnums.Uptime.OVER_1_MONTH, FusEnums.Uptime.of(Duration.ofDays(400)))
    }
}
