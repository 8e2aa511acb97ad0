/*
 * Holds a batch of log events for one report. Construction rejects an empty batch, and JSON
 * conversion goes through ValidatedFusRecordSerializer.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingValidationException

import kotlinx.serialization.Serializable

@Serializable(with = ValidatedFusRecordSerializer::class)
data class ValidatedFusRecord(
    /**
     * List of events
     */
    val events: Iterable<LogEvent>
) {

    init {
        // any() only looks for a first element, so an empty events list throws here before the
        // record exists.
        if (!events.any()) {
            throw FusReportingValidationException("ValidatedFusRecord object should have at least one event.")
        }
    }

    override fun toString() = "ValidatedFusRecord(events=$events)"
}
