package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * @property timeout the download timeout in milliseconds; 0 or less takes the default
 */
@Serializable
data class NetworkSettings(
    var keystore: KeystoreSettings? = null,
    var timeout: Long = 0
)
