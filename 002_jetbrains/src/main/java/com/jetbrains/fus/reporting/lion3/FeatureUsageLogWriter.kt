package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent

/** Where a [FeatureUsageLogger] puts the events it records. */
interface FeatureUsageLogWriter {
    fun log(logEvent: LogEvent)
}
