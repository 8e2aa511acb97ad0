/*
 * Stores the given vmOptionsToAdd as the channel's enterprise VM options, replacing any earlier
 * value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings

class UpdateEnterpriseVmOptionsLambda(
    private val vmOptions: EnterpriseSettingsResponse.VmOptions
) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        settings.enterpriseVmOptions = vmOptions.vmOptionsToAdd
    }
}
