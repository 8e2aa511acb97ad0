/*
 * Serializable pair of application-and-channel lists that getOrderingIndex searches, with local
 * searched before manual.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class OrderingSettings(
    val local: List<ApplicationIdAndChannel> = listOf(),
    val manual: List<ApplicationIdAndChannel> = listOf()
)
