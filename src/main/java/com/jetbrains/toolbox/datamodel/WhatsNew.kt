/*
 * Serializable payload whose JSON key full_html maps to fullHtml; both fields default to null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhatsNew (
	@SerialName("full_html") val fullHtml: String? = null,
	val link: WhatsNewLink? = null,
)
