package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo

/**
 * Serves, on this machine, the authenticated plugin repositories that installed IDEs name.
 */
interface IntelliJPluginsProxy {
    /**
     * Returns where [item] finds its plugins through the local proxy, or null when it has no authenticated repository.
     */
    fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo?
}

/**
 * The local address of an authenticated plugin repository.
 */
interface IntelliJPluginsProxyInfo {
    /**
     * The URL of the repository's plugins list on the local proxy.
     */
    val localPluginsUrl: String

    /**
     * The repository that the proxy forwards to.
     */
    val feedItem: IntelliJAuthenticatedPluginsRepoInfo
}
