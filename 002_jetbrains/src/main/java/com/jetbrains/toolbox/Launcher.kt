package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

/**
 * What opens a connected service instance.
 */
enum class Launcher {
    Browser,
}

/**
 * Opens [instance] with [launcher]; [generator] tells what asked for it.
 */
@Suppress("UNUSED_PARAMETER")
fun OSIntegrationManager.run(instance: ServiceInstance, launcher: Launcher, generator: UIGenerator) {
    when (launcher) {
        Launcher.Browser -> openUrl(instance.instanceUrl)
    }
}
