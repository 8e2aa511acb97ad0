/*
 * Serializable record pairing a build and version string with a heartbeat interval in
 * milliseconds.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing heartbeatMillis takes the default of 10000.
 */
@Serializable
data class IntelliJApiUpdateNotification(val build: String, val version: String, val heartbeatMillis: Long = 10000)
