/*
 * Serializable id-and-message record; the message defaults to empty, so input may omit it.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SupersededApplication(
		val id: String,
		val message: String = "",
)
