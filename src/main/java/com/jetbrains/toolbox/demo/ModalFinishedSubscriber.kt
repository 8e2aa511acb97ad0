/*
 * Registers a ModalFinishedHandler for this window with the settings manager's modal-finished
 * event and returns the subscription that call yields.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription

class ModalFinishedSubscriber(private val window: ToolboxWindow) : (DisposableEffectScope) -> Subscription<Unit> {
    override fun invoke(scope: DisposableEffectScope): Subscription<Unit> {
        return window.settingsManager.onModalActionFinished(ModalFinishedHandler(window))
    }
}
