/*
 * Defines the kotlinx.serialization shape of an enterprise settings response: a list of tools,
 * each naming an app type and build, with optional VM option, disabled-plugin and
 * auto-installed-plugin settings.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
class EnterpriseSettingsResponse(
  val tools: List<Tool>,
) {
  /**
   * Only appType and build are required when decoding; omitted option objects and lists fall back
   * to empty defaults.
   */
  @Serializable
  class Tool(
    val appType: String,
    val build: String,
    val vmOptions: VmOptions = VmOptions(),
    val disabledPlugins: DisabledPluginOptions = DisabledPluginOptions(),
    val enabledPlugins: EnabledPluginOptions = EnabledPluginOptions(),
  )

  @Serializable
  class VmOptions(
    val vmOptionsToAdd: List<String> = emptyList(),
  )

  @Serializable
  class DisabledPluginOptions(
    val disabledPluginIds: List<String> = emptyList(),
    val notDisabledPluginIds: List<String> = emptyList(),
  )

  @Serializable
  data class EnabledPluginOptions(
    val autoInstalledPlugins: List<PluginInstallData> = emptyList(),
  )

  /**
   * Each auto-installed plugin entry pairs a plugin ID with a URL; both fields are required.
   */
  @Serializable
  data class PluginInstallData(
    val url: String,
    val pluginId: String,
  )
}
