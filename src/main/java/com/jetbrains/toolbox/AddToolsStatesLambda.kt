/*
 * Builds a callback that copies a tool's feed item, channel settings, custom directory and name,
 * local detection status, quality and heap setting into a usage-statistics tool record. The class
 * holds its inputs from construction and writes them only when invoked.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class AddToolsStatesLambda(
    private val rootItem: RemoteFeedItem,
    private val settings: ChannelSettings,
    private val customDir: String?,
    private val customName: String?,
    private val local: ApplicationManagerModelLocalEntry,
    private val quality: ApplicationQuality,
    private val settingsModel: ToolSettingsModel,
) : Function1<FusFieldDescriptions.Tool, Unit> {
    override fun invoke(fusTool: FusFieldDescriptions.Tool) {
        fusTool.product = rootItem.applicationType
        fusTool.build = rootItem.build
        // stayOn gets the pinned version's name, or null when no version filter is set, and
        // stayOnEnabled records that same condition as a Boolean.
        fusTool.stayOn = settings.filter.version?.name
        fusTool.stayOnEnabled = settings.filter.version != null
        fusTool.autoupdateEnabled = settings.installAutomatically
        fusTool.customDirectory = customDir
        fusTool.customName = customName
        fusTool.manuallyInstalled = local.isDetected()
        // Quality is written in lowercase only for tools not detected locally, so a detected tool
        // has manuallyInstalled true and its quality left unset.
        if (!local.isDetected()) fusTool.quality = quality.name.lowercase()

        // The heap size is written only when both the intellij settings and their xmx value are
        // non-null.
        settingsModel.intellij?.xmx?.let {
            fusTool.heapSize = it
        }
    }
}

internal fun toolStateBuilder(
    rootItem: RemoteFeedItem,
    settings: ChannelSettings,
    customDir: String?,
    customName: String?,
    local: ApplicationManagerModelLocalEntry,
    quality: ApplicationQuality,
    settingsModel: ToolSettingsModel,
): (FusFieldDescriptions.Tool) -> Unit =
    AddToolsStatesLambda(rootItem, settings, customDir, customName, local, quality, settingsModel)
