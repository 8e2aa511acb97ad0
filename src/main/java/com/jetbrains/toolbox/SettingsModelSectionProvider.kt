/*
 * Writes a feed item's section into a tool settings model, and applies a section from the model
 * back to that item in a suspend call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

interface SettingsModelSectionProvider {
    fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)

    suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
}
