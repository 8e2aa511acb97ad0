/*
 * Forwards each feature-usage log event into the analytics event channel without suspending, and
 * does not check the result of trySend.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.model.lion3.LogEvent

class JetBrainsAnalyticsLogWriter(private val analytics: JetBrainsAnalyticsImpl) : FeatureUsageLogWriter {
    override fun log(logEvent: LogEvent) {
        analytics.logEventChannel.trySend(logEvent)
    }
}
