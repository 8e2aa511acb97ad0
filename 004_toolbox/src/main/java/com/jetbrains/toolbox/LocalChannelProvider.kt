package com.jetbrains.toolbox

import java.io.File

/**
 * Hands out one channel per channel directory.
 */
interface LocalChannelProvider {
    fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel

    fun isInstalling(channel: LocalChannel): Boolean
}
