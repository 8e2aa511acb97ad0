/*
 * Serializable id-and-version pair; version may be omitted when building or decoding.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Group(val id: String, val version: String = "")
