/*
 * Rebuilds the application manager model and publishes it to the holder whenever local items,
 * installs in progress, the remote feed, channel settings or app settings change, and on explicit
 * requests. A single collector over the merged flows calls update, and a mutex lets only one build
 * run at a time. buildModel joins installed and detected items per channel with history, channel
 * settings, patches and remote items. It also marks detected tools for uninstall or reinstall and
 * groups remote items per application type.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ModelUpdater(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val channelSettings: ChannelSettingsManager,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val settingsManager: SettingsManager,
    private val filters: List<ApplicationFilter>,
    private val settingsSectionProviders: List<SettingsModelSectionProvider>,
    private val holder: ApplicationManagerModelHolder,
) : CoroutineScope {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; work runs on the IO
     * dispatcher.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Serialises flow-driven and explicit rebuilds so builds do not overlap.
     */
    private val myUpdateLock = Mutex()

    init {
        launch {
            // collectLatest cancels an update still waiting or building when a newer value
            // arrives; the state flows among these emit their current values on collection, so a
            // rebuild starts right after construction.
            merge(
                locals.localItems,
                locals.detectedItems,
                locals.installingItems,
                remotes.remoteFeed,
                channelSettings.channelSettingsUpdated,
                settingsManager.settings,
            ).collectLatest { update() }
        }
    }

    /**
     * Bypasses the flows for triggers they do not carry; the reason is only logged.
     */
    suspend fun doExplicitRequest(reason: ModelUpdateReason) {
        Logger.debug("application model update: $reason")
        update()
    }

    private suspend fun update() {
        myUpdateLock.withLock {
            // Failures are logged and no new model is published.
            try {
                holder.publish(buildModel())
            } catch (t: Throwable) {
                Logger.error(t, "failed to build the application model")
            }
        }
    }

    private suspend fun buildModel(): ApplicationManagerModel {
        val feed = remotes.remoteFeed.value
        // Items are kept only if every application filter accepts them, then sorted with
        // compareByVersion; this order decides which item the reinstall step below picks.
        val remoteItems = feed.items
            .filter { item -> filters.all { it.accept(item.applicationType) } }
            .sortedWith(RemoteFeedItem.compareByVersion)
        val localItems = (locals.localItems.value + locals.detectedItems.value)
            .filter { item -> filters.all { it.accept(item.applicationType) } }
        // The patch graph uses installed items only, not detected ones.
        val patches = ApplicationPackagePatchesGraph(locals.localItems.value, feed.patchItems)
        val settings = settingsManager.settings.value

        // Each channel becomes one entry rooted at its first item, with the rest added through
        // includeLocalItem. History, channel settings (defaults when none are saved), every remote
        // item, patches, open items, ordering and the settings model are then applied in that
        // order.
        val entries = localItems.groupBy { it.channel }.map { (channel, channelItems) ->
            ApplicationManagerModelLocalEntry(channelItems.first()).apply {
                channelItems.forEach { if (it != channelItems.first()) includeLocalItem(it) }
                isInstalling = locals.isInstalling(channel)
                val history = historyHolder.getHistory(channel)
                setRootFeedItem(history)
                loadSettings(channelSettings.loadChannelSettings(channel) ?: ChannelSettings())
                loadHistory(history)
                remoteItems.forEach { includeRemoteItem(it) }
                setPatches(patches)
                setOpenItems(getInstalledItems())
                sortItems()
                index = settings.getOrderingIndex(applicationType, channelId)
                setSettingsModel(ToolSettingsModel().also { model ->
                    settingsSectionProviders.forEach { it.generateModelSettingsSection(localItem, model) }
                })
            }
        }

        // a detected tool that is also installed through the program is proposed for uninstall,
        // any other is proposed to be installed again from the feed
        val installedTypes = entries.filter { !it.isDetected() }.map { it.applicationType }.toSet()
        entries.filter { it.isDetected() }.forEach { entry ->
            entry.setPromoteUninstall(entry.applicationType in installedTypes)
            remoteItems.firstOrNull { it.applicationType == entry.applicationType }?.let { entry.addReinstallItem(it) }
        }

        // For each application type, the root is the last item after sorting by quality and
        // version; entries are ordered by the root's orderValue.
        val remoteEntries = remoteItems.groupBy { it.applicationType }.values.map { items ->
            val sorted = items.sortedWith(RemoteFeedItem.compareByQualityAndVersion)
            ApplicationManagerModelRemoteEntry(sorted.last(), sorted)
        }.sortedBy { it.rootItem.orderValue }

        // Local entries are ordered with compareForFeed; remote entries keep their orderValue
        // order.
        return ApplicationManagerModel(
            entries.sortedWith(ApplicationManagerModelLocalEntry.compareForFeed),
            remoteEntries,
        )
    }
}
