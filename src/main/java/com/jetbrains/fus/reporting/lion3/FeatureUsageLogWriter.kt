/*
 * Receives each finished LogEvent that FeatureUsageLogger builds and passes on.
 */
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent

interface FeatureUsageLogWriter {
    fun log(logEvent: LogEvent)
}
