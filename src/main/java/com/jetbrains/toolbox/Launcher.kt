/*
 * Opens a service instance by launcher kind; Browser, the only kind, hands the instance URL to
 * openUrl.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

enum class Launcher {
    Browser,
}

@Suppress("UNUSED_PARAMETER")
fun OSIntegrationManager.run(instance: ServiceInstance, launcher: Launcher, generator: UIGenerator) {
    when (launcher) {
        Launcher.Browser -> openUrl(instance.instanceUrl)
    }
}
