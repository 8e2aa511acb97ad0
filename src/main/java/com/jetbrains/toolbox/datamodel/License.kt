/*
 * Holds a license's name and optional URL for kotlinx serialization.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit url, which then defaults to empty.
 */
@Serializable
class License (
    val name: String,
    val url: String = ""
)
