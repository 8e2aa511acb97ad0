/*
 * Holds a URL and a secret together as one serializable request.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable
data class OpenUrlRequest(val url: String, val secret: String)
