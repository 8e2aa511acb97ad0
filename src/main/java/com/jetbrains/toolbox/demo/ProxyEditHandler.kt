/*
 * Prompts the user about a proxy URL through a snackbar, then either disables the proxy in
 * settings or opens settings focused on the proxy fields.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.SnackbarInfo
import compose.components.form.FormFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import navigation.Screen

class ProxyEditHandler(private val window: ToolboxWindow, private val proxyUrl: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the snackbar answers; any result other than true or false falls through
        // to the else branch.
        val canEditProxySettings = window.snackbarManager.showSnackbar(SnackbarInfo.editProxySettings(proxyUrl))
        when (canEditProxySettings) {
            true -> {
                window
                    .settingsManager
                    .settings
                    .update {
                        // update reapplies this copy against the latest state if it changed
                        // meanwhile, so concurrent settings edits are kept.
                        it.copy(proxy = it.proxy.copy(enabled = false))
                    }
            }

            false -> {
                window.navigator.navigate(
                    Screen.Settings(
                        formFieldsToFocus = FormFields.Proxy
                    )
                )
            }

            else -> {
                // no answer from the snackbar: nothing to do
            }
        }
    }
}
