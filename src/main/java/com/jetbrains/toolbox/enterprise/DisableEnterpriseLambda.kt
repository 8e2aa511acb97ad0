/*
 * Clears the enterprise VM options on whichever channel settings it receives.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings

object DisableEnterpriseLambda : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.enterpriseVmOptions = null
    }
}
