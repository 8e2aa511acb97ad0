/*
 * Defines the contract for finding a locally served plugin repository for an IDE feed item. It
 * returns the repository URL with its authenticated repository info, or null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo

interface IntelliJPluginsProxy {
    fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo?
}

interface IntelliJPluginsProxyInfo {
    val localPluginsUrl: String

    val feedItem: IntelliJAuthenticatedPluginsRepoInfo
}
