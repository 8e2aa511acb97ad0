/*
 * Mutable serializable record holding a proxy username.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The default value makes username optional when decoding.
 */
@Serializable
data class ProxyAuthSettings(
  var username: String = "",
)
