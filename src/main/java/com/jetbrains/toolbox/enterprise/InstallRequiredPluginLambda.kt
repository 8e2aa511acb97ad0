/*
 * Records one installed enterprise plugin in the channel settings, leaving exactly one entry for
 * that plugin id.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.EnterpriseInstalledPlugin
import java.io.File

class InstallRequiredPluginLambda(
    private val pluginData: EnterpriseSettingsResponse.PluginInstallData,
    private val pluginFolderFile: File
) : (ChannelSettings) -> Unit {
    /**
     * A null list counts as empty, so the result holds just the new entry. Entries for other
     * plugins keep their order, and the new entry goes last with only the folder's name, not its
     * path.
     */
    override fun invoke(settings: ChannelSettings) {
        // Replace any previous record of this plugin with the freshly installed one
        settings.enterpriseInstalledPlugins = settings.enterpriseInstalledPlugins.orEmpty()
            .filter { it.pluginId != pluginData.pluginId }
            .plus(
                EnterpriseInstalledPlugin(
                    pluginData.url,
                    pluginData.pluginId,
                    pluginFolderFile.name
                )
            )
    }
}
