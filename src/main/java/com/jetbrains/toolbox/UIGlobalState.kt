/*
 * Shared UI state: a notification signal, a window-shown flag, and a window show/hide event flow.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class UIGlobalState : CoroutineScope {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    val showNotification = Signal<String>()
    val onShowNotification: Slot<String>
        get() = showNotification.slot

    var isWindowShown = false

    /**
     * No replay and four buffer slots, so emit never suspends; the oldest event is dropped when
     * full, and events are lost when nothing collects.
     */
    val events = MutableSharedFlow<UIEvent>(0,4, BufferOverflow.DROP_OLDEST)

    suspend fun showWindow() {
        events.emit(UIEvent.ShowWindow)
    }
    suspend fun hideAndDisposeWindow() {
        events.emit(UIEvent.HideAndDisposeWindow)
    }
}
