/*
 * Carries a URL and three text strings as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The confirm and cancel texts use snake_case keys; url and text keep their property names as
 * keys.
 */
@Serializable
data class UninstallFeedback(
    val url: String,
    val text: String,
    @SerialName("confirm_text")
    val confirmText: String,
    @SerialName("cancel_text")
    val cancelText: String,
)
