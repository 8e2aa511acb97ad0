/*
 * Declares the contract for managing tools. It is a coroutine scope that publishes the tool list
 * and an update-check status as state flows. Its suspend operations, keyed by application type and
 * channel id, install, update, roll back, downgrade, uninstall, start, reorder and configure
 * tools. Licence prompts come out through a slot, and acceptLicenseAgreement records the user's
 * answer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Extending CoroutineScope gives implementations a scope of their own to launch background work
 * in.
 */
interface ApplicationManager : CoroutineScope {
  val state: StateFlow<ModelJson>
  val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>

  suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings)

  suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel)

  suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegrationManager: OSIntegrationManager)

  suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)

  suspend fun openProject(key: String, item: OpenItem, openItems: List<OpenItem>)

  suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?)

  suspend fun rollbackApplication(applicationType: String, channelId: String)

  suspend fun downgradeApplication(applicationType: String, channelId: String)

  suspend fun updateApplication(applicationType: String, channelId: String)

  suspend fun updateLocalApplication(applicationType: String, channelId: String)

  /**
   * This is the only operation that returns a Result, carrying either the installed item or the
   * reason it failed.
   */
  suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem>

  suspend fun uninstallApplication(applicationType: String, channelId: String)

  suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String)

  suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String)

  suspend fun reorderSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>)

  suspend fun updateAllInstalledApplications()

  suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>)

  suspend fun updateToolsInstallLocation(newInstallLocation: String)

  suspend fun purgeOldVersions(scheduled: Boolean)

  /**
   * Licence prompts are delivered here as the tool together with the feed item that needs the
   * agreement.
   */
  val askToAcceptLicenseAgreement: Slot<ToolAndItem>

  suspend fun checkForUpdates()

  suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
}
