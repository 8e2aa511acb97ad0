/*
 * Resolves channel objects from directories and reports whether a channel is being installed.
 */
package com.jetbrains.toolbox

import java.io.File

interface LocalChannelProvider {
    fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel

    fun isInstalling(channel: LocalChannel): Boolean
}
