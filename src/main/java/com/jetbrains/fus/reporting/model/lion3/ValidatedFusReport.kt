/*
 * Holds one validated usage report: product, device, recorder version, an optional internal flag
 * and a non-empty set of records. recorder defaults to "Unspecified" when a Kotlin caller omits
 * it.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.fus.reporting.model.exceptions.FusReportingEmptyReportValidationException

import kotlinx.serialization.Serializable

@Serializable(with = ValidatedFusReportSerializer::class)
data class ValidatedFusReport(
    /**
     * Product name
     */
    val product: String,
    /**
     * Device id
     */
    val device: String,
    /**
     * Recorder version
     */
    val recorder: String = "Unspecified",
    /**
     * Is internal
     */
    val internal: Boolean?,
    /**
     * List of records
     */
    val records: Iterable<ValidatedFusRecord>,
) {

    init {
        // Each record already requires one event, so rejecting an empty records list means every
        // constructed report carries at least one event.
        if (!records.any()) {
            throw FusReportingEmptyReportValidationException()
        }
    }

    override fun toString(): String =
        "ValidatedFusReport(product='$product', device='$device', recorder='$recorder', internal=$internal, records=$records)"
}
