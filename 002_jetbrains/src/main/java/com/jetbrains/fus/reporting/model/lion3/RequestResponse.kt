package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.Serializable

/** The outcome of one record in a [FusReportResponse]. */
@Serializable
data class RequestResponse(val ErrorCode: String? = null, val ErrorMessage: String? = null)
