/*
 * Holds a URL, plugin id and unpacked folder name for kotlinx serialization.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseInstalledPlugin(
  val url: String,
  val pluginId: String,
  val unpackedPluginFolderName: String
)
