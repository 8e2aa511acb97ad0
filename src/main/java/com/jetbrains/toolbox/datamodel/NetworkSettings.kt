/*
 * Mutable serializable network settings: an optional keystore and a timeout, which defaults to 0.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class NetworkSettings(
    var keystore: KeystoreSettings? = null,
    var timeout: Long = 0
)
