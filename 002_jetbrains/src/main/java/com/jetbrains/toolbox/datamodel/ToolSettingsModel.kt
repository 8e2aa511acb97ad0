package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The settings of an installed tool that its settings page edits, one section per kind of tool.
 */
@Serializable
data class ToolSettingsModel(
    var intellij: IntelliJModel? = null,
    var resharper: JsonObject? = null
)
