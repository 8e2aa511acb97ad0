/*
 * Error code and message a server reply may carry; each is null when the reply omits it.
 */
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.Serializable

@Serializable
data class RequestResponse(val ErrorCode: String? = null, val ErrorMessage: String? = null)
