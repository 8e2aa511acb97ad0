package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ToolSettingsModel(
    var intellij: IntelliJModel? = null,
    var resharper: JsonObject? = null
)
