/*
 * Pairs an application id with a channel id, serialized under application_id and channel_id keys,
 * plus a blank Empty value.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationIdAndChannel(
    @SerialName("application_id")
    val applicationId: String,
    @SerialName("channel_id")
    val channelId: String
) {
    fun isEmpty(): Boolean {
        // Both ids must be blank, so a pair with only one blank id is not empty.
        return applicationId.isEmpty() &&
                channelId.isEmpty()
    }

    override fun toString(): String {
        return "${applicationId} ${channelId}"
    }

    companion object {
        val Empty = ApplicationIdAndChannel("", "")
    }
}
