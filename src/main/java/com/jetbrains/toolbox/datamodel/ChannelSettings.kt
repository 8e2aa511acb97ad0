package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @property installAutomatically if app installed from toolbox should be updated automatically
 * @property enterpriseVmOptions the last received vm options for this app.
 * @property enterpriseDisabledPluginIds ids of plugins that Toolbox disabled
 * @property enterpriseNotDisabledPluginIds ids of plugins that Toolbox put on ignore and should not be disabled
 */
@Serializable
data class ChannelSettings(
  var filter: UpdateFilter = UpdateFilter(),
  @SerialName("install_automatically") var installAutomatically: Boolean = false,
  @SerialName("custom_name") var customName: String? = null,
  @SerialName("shell_script_name") var shellScript: String? = null,
  @SerialName("run_as_administrator") var runAsAdmin: Boolean = false,
  var ordering: MutableList<ChannelItemOrdering> = mutableListOf(),
  @SerialName("after_install") val afterInstallStepSettings: MutableMap<String, AdditionalStepSettings> = mutableMapOf(),
  @SerialName("before_uninstall") val beforeUninstallStepSettings: MutableMap<String, AdditionalStepSettings> = mutableMapOf(),
  var resharper: ReSharperChannelSettings? = null,
  @SerialName("installed_via_link") var installedViaLink: Boolean = false,
  @SerialName("enterprise_vmoptions") var enterpriseVmOptions: List<String>? = null,
  @SerialName("enterprise_disabled_plugin_ids") var enterpriseDisabledPluginIds: MutableList<String>? = null,
  @SerialName("enterprise_not_disabled_plugin_ids") var enterpriseNotDisabledPluginIds: MutableList<String>? = null,
  @SerialName("enterprise_installed_plugins") var enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin>? = null,
  @Deprecated("Use history tracker")
  @SerialName("active-application") val activeApplication: ActiveApplicationSettings? = null
) {
  override fun toString(): String {
    return SelfSettings.stringer.encodeToString(serializer(), this)
  }
}
