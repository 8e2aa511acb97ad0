/*
 * Starts a ProxyEditHandler coroutine in the window's scope for each proxy URL, returning without
 * waiting.
 */
package com.jetbrains.toolbox.demo

import kotlinx.coroutines.launch

class ProxyCredentialsHandler(private val window: ToolboxWindow) : suspend (String) -> Unit {
    override suspend fun invoke(proxyUrl: String) {
        window.launch(block = ProxyEditHandler(window, proxyUrl))
    }
}
