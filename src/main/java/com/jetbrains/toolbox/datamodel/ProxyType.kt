/*
 * Serializable proxy modes: disabled, system, automatic, or an explicit HTTP or SOCKS proxy.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
enum class ProxyType {
    DISABLED,
    SYSTEM,
    AUTOMATIC,
    HTTP,
    SOCKS
}
