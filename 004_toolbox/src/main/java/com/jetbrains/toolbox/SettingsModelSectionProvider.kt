package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/**
 * Fills its section of a tool's settings model, and applies that section when the user changes it.
 */
interface SettingsModelSectionProvider {
    fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)

    suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
}
