/*
 * Holds proxy configuration as a mutable, kotlinx-serializable record with nested authentication
 * settings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When enabled is not given, it defaults to true unless type is DISABLED. That default is set only
 * at construction, so later changes to type do not update it.
 */
@Serializable
data class ProxySettings(
    var type: ProxyType = ProxyType.DISABLED,
    var enabled: Boolean = type != ProxyType.DISABLED,
    @SerialName("config_url")
    var configurationUrl: String = "",
    var host: String = "",
    var port: Int = 0,
    var auth: ProxyAuthSettings = ProxyAuthSettings()
)
