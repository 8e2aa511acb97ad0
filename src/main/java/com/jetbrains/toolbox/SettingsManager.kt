/*
 * Settings held in a mutable state flow, plus a first-run flag, a proxy password, and signals and
 * slots for proxy credentials and modal action progress, all within the manager's own coroutine
 * scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

interface SettingsManager : CoroutineScope {
    val settings: MutableStateFlow<SelfSettings>

    val isFirstRun: Boolean

    val proxyCredentialsRequired: Signal<String>

    var proxyPassword: String

    val onProxyCredentialsRequired: Slot<String>

    val onModalActionProgress: Slot<String>

    val onModalActionFinished: Slot<Unit>
}
