/*
 * Subscribes a ModalProgressHandler to the settings manager's modal-progress events, so each
 * progress string opens a modal action screen, and returns that subscription.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription

class ModalProgressSubscriber(private val window: ToolboxWindow) : (DisposableEffectScope) -> Subscription<String> {
    override fun invoke(scope: DisposableEffectScope): Subscription<String> {
        return window.settingsManager.onModalActionProgress(ModalProgressHandler(window))
    }
}
