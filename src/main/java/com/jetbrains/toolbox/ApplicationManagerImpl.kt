/*
 * Coordinates every tool action the manager exposes. Each action looks up a local entry in the
 * model held by modelHolder and runs under a progress that pendingActions registers against that
 * item, so two actions cannot overlap on one tool. The work then passes through LocalApplications,
 * the channel settings, the active-item handler, each ApplicationHandler and the post-install
 * steps, before a usage statistic is logged, the local feed is refreshed and a model refresh is
 * scheduled. The published state is rebuilt whenever the model or the pending actions change.
 * Licence acceptance is stored as hashes, and link installs held back for a licence resume on a
 * later installApplication call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ChannelItemOrdering
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Implements the manager interface, the protocol handler for tool URIs and the install handler for
 * feed items; every coroutine it launches runs on its own scope.
 */
class ApplicationManagerImpl(
    val settingsManager: SettingsManager,
    val storageManager: StorageManager,
    private val locals: LocalApplications,
    private val remotes: RemoteApplications,
    private val channelSettings: ChannelSettingsManager,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val modelHolder: ApplicationManagerModelHolder,
    private val refresher: ApplicationsRefresher,
    private val pendingActions: ApplicationPendingActions,
    private val progressManager: ProgressManager,
    private val handlers: List<ApplicationHandler>,
    private val settingsSectionProviders: List<SettingsModelSectionProvider>,
    private val statisticsManager: StatisticsManager,
    private val notifications: Notifications,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {
    /**
     * With a SupervisorJob, one failed child, such as the count collector or a cancel watcher,
     * does not cancel the scope or its other children; work runs on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Raised by install when a licence still needs accepting; observers of
     * askToAcceptLicenseAgreement receive the tool model and the exact feed item.
     */
    private val myLicenseAgreementSignal = Signal<ToolAndItem>()
    override val askToAcceptLicenseAgreement: Slot<ToolAndItem> = myLicenseAgreementSignal.slot

    // Link items whose licence was asked for, by type and build, installed via link once it is accepted
    private val linkItemsAwaitingLicence = ConcurrentHashMap<Pair<String, String>, RemoteFeedItem>()

    /**
     * The pending value is ignored here because toJSON reads pendingActions itself; combining with
     * it only forces a new ModelJson each time a pending action starts or ends. Eager sharing
     * starts collecting at construction, so state holds an empty ModelJson until the combined flow
     * first emits.
     */
    override val state: StateFlow<ModelJson> =
        combine(modelHolder.model, pendingActions.pending) { model, _ -> toModelJson(model) }
            .stateIn(this, SharingStarted.Eagerly, ModelJson())

    override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
        get() = refresher.checkingForUpdates

    /**
     * Keeps the notification badge equal to the model's default-update count for as long as the
     * scope lives.
     */
    init {
        launch {
            modelHolder.model.collect { notifications.setUpdatesCount(it.defaultUpdatesCount.toLong()) }
        }
    }

    /**
     * Both helpers are built from constructor dependencies and are shared by the install, update,
     * rollback, downgrade and uninstall paths below.
     */
    private val activeHandler = LocalApplicationsActiveHandler(channelSettings, historyHolder)
    private val installSteps = InstallStepsRunner(handlers, channelSettings)

    // The result of a tool action as the usage statistics record it
    private fun fusResult(outcome: InstallOutcome, progress: ActionProgress): String = when {
        // Any outcome but FAILED counts as completed. A failure after the user cancelled the
        // progress counts as declined, and any other failure as an error; for example, a FAILED
        // update whose progress was canceled logs declined.
        outcome != InstallOutcome.FAILED -> FUS_COMPLETED
        progress.state.value.isCanceled -> FUS_DECLINED
        else -> FUS_ERROR
    }

    /**
     * Every local entry lands in exactly one of the three lists. Remote entries are rendered
     * against all local entries, detected ones included, and toRemoteModel then filters the
     * detected ones out.
     */
    private fun toModelJson(model: ApplicationManagerModel): ModelJson {
        val entries = model.localEntries
        // Each installed tool once: detected ones are manual, those installed via a link auto, the rest local
        val (manual, installed) = entries.map { it.toJSON(pendingActions) }.partition { it.isDetected }
        // installedViaLink is compared with true, so an entry with null settings falls into the
        // local list.
        val (auto, local) = installed.partition { it.settings?.installedViaLink == true }
        return ModelJson(local, auto, manual, model.remoteEntries.map { toRemoteModel(it, entries) })
    }

    /**
     * A remote tool counts as installed when any non-detected local entry shares the root item's
     * type, and the builds of those entries are listed. A tool found only as a detected
     * installation therefore shows as not installed.
     */
    private fun toRemoteModel(
        entry: ApplicationManagerModelRemoteEntry,
        localEntries: List<ApplicationManagerModelLocalEntry>,
    ): ApplicationManagerModelRemoteEntryModel {
        val root = entry.rootItem
        val installed = localEntries.filter { it.applicationType == root.applicationType && !it.isDetected() }
        return ApplicationManagerModelRemoteEntryModel(
            ApplicationManagerModelRemoteFeedItem.fromFeedItem(root),
            installed.isNotEmpty(),
            root.name,
            entry.remoteItems,
            installed.map { it.rootItem.build },
            ToolOpenItem.fromFeedItem(root),
        )
    }

    /**
     * Searches only the current model snapshot. Callers treat null as nothing to do, so a tool
     * that vanished between the UI event and this call is only logged.
     */
    private fun findEntry(applicationType: String, channelId: String): ApplicationManagerModelLocalEntry? =
        modelHolder.model.value.localEntries.firstOrNull {
            it.applicationType == applicationType && it.channelId == channelId
        } ?: run {
            Logger.warn("No installed tool $applicationType in channel $channelId")
            null
        }

    /**
     * Runs block under a fresh progress that is closed when the call ends. Returns null either
     * when another action already holds the item or when block throws. In the second case the
     * error is recorded on the progress and shown unless the user cancelled, while cancellation is
     * rethrown so it still cancels the caller.
     */
    private suspend fun <T> runPendingAction(
        item: LocalFeedItem,
        type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
        block: suspend (ActionProgress) -> T,
    ): T? {
        val progress = progressManager.createProgress(item.feedItem.presentableFullNameAndVersion, type, true)
        return progress.use {
            // pendingActions returns the progress it registered, or null while an action is
            // already running on this item; that null is how overlapping actions on one tool are
            // refused.
            val pending = pendingActions.subscribe(item, progress)
            if (pending == null) {
                Logger.warn("Another action is running on $item")
                return@use null
            }
            try {
                block(pending)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Logger.error(t, "Action on $item failed: ${t.message}")
                pending.error(t.message ?: t.toString())
                if (!pending.state.value.isCanceled) notifications.showErrorMessage(t.message ?: t.toString())
                null
            }
        }
    }

    /**
     * Calls each handler in list order. A handler that throws is logged and skipped so that later
     * handlers still run, while cancellation aborts the loop.
     */
    private suspend fun forEachHandler(action: suspend (ApplicationHandler) -> Unit) {
        handlers.forEach {
            try {
                action(it)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Logger.error(t, "Handler ${it.name} failed: ${t.message}")
            }
        }
    }

    /**
     * A licence counts as accepted when its hashCode, as a decimal string, is among the stored
     * hashes.
     */
    private fun isAccepted(licenseAgreement: LicenseAgreement): Boolean =
        licenseAgreement.hashCode().toString() in storageManager.storage.value.acceptedLicenseAgreementHashes

    /**
     * Adding the hash is skipped when it is already present, so accepting the same agreement twice
     * stores it once.
     */
    override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        if (isAccepted(licenseAgreement)) return
        storageManager.storage.update {
            it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + licenseAgreement.hashCode().toString())
        }
    }

    /**
     * If a link install for the same type and build was held back, it goes ahead as a link install
     * once its licence is accepted or when it has none. Otherwise the build is looked up and
     * installed as a normal install.
     */
    override suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem> {
        val key = applicationType to build
        linkItemsAwaitingLicence[key]?.takeIf { item -> item.licenseAgreement?.let(::isAccepted) ?: true }
            ?.let { linkItemsAwaitingLicence.remove(key); return install(it, true) }
        // Awaits the first remote feed update before the lookups below read the model and the
        // feed.
        remotes.awaitFirstFeedUpdate()
        // The model's entry for the type is searched first. If that entry lacks the build, or no
        // entry exists, the raw remote feed is searched, and only then is a failure returned; for
        // example, a build missing from the entry's list but present in the feed is found at the
        // second step.
        val remoteItem = modelHolder.model.value.remoteEntries
            .firstOrNull { it.rootItem.applicationType == applicationType }
            ?.remoteItems?.firstOrNull { it.build == build }
            ?: remotes.remoteFeed.value.items.firstOrNull { it.applicationType == applicationType && it.build == build }
            ?: return Result.failure(IllegalArgumentException("No build $build of $applicationType in the feeds"))
        return install(remoteItem, false)
    }

    /**
     * Accepts every feed item except those whose type UpdateManagerImpl.isSelf reports.
     */
    override fun isSupportedFeedjetItem(item: RemoteFeedItem): Boolean = !UpdateManagerImpl.isSelf(item.applicationType)

    /**
     * Installs as a link install and drops the Result, so any failure surfaces only through the
     * log, the progress and a notification.
     */
    override suspend fun installFeedjetItem(item: RemoteFeedItem) {
        install(item, true)
    }

    /**
     * Shared by normal and link installs. viaLink marks the channel installedViaLink and decides
     * whether an item blocked on its licence is remembered.
     */
    private suspend fun install(remoteItem: RemoteFeedItem, viaLink: Boolean): Result<LocalFeedItem> {
        val model = modelHolder.model.value
        val remoteEntry = model.remoteEntries.firstOrNull { it.rootItem.applicationType == remoteItem.applicationType }
        val applicationType = remoteItem.applicationType
        val build = remoteItem.build

        val licenseAgreement = remoteItem.licenseAgreement
        if (licenseAgreement != null && !isAccepted(licenseAgreement)) {
            // A link install is parked under its type and build so installApplication can resume
            // it after acceptance; a normal install removes any parked item so it is not later
            // resumed as a link install.
            if (viaLink) linkItemsAwaitingLicence[applicationType to build] = remoteItem else linkItemsAwaitingLicence.remove(applicationType to build)
            // When the model has no remote entry for the type, a one-item entry is built so the
            // prompt can still show the tool.
            val entry = remoteEntry ?: ApplicationManagerModelRemoteEntry(remoteItem, listOf(remoteItem))
            myLicenseAgreementSignal(ToolAndItem(toRemoteModel(entry, model.localEntries), remoteItem))
            return Result.failure(IllegalStateException("The licence agreement of $applicationType is not accepted"))
        }

        // The progress is closed when the block returns. A failure to allocate the channel returns
        // before any pending action is registered.
        val installItem = InstallItem(null, remoteItem, null)
        val progress = progressManager.createProgress(remoteItem.presentableFullNameAndVersion, ActionProgress.ProgressType.NORMAL, true)
        return progress.use {
            val channel = try {
                locals.allocNewChannel(installItem, progress)
            } catch (t: Throwable) {
                return@use Result.failure(t)
            }
            val dir = channel.channelDirectory.path
            // The pending action is keyed on a local item built from the new channel, with the
            // channel directory used for both paths.
            val pending = pendingActions.subscribe(LocalFeedItem.localApplication(remoteItem, dir, dir, channel), progress)
                ?: return@use Result.failure(IllegalStateException("Another action is running on $channel"))
            try {
                // Settings are written from the installed item and the global
                // update-all-automatically flag before the active handler, the handlers and the
                // post-install steps see the tool. Refreshing the local feed and scheduling the
                // refresh come last.
                val (installed, _) = locals.install(installItem, channel, pending, handlers)
                channelSettings.updateSettings(
                    channel,
                    ChannelSettingsLambda(
                        LocalApplicationsFilter.fromFeedItem(installed),
                        settingsManager.settings.value.tools.updateAllAutomatically,
                    ),
                )
                if (viaLink) channelSettings.updateSettings(channel) { settings -> settings.installedViaLink = true }
                activeHandler.onAppInstalled(installed)
                forEachHandler { it.doInstallItem(installed, pending) }
                installSteps.run(InstallStage.POST_INSTALL, installed)
                // Runs only when the model already listed this type as a remote entry.
                if (remoteEntry != null) InstallApplicationLambda(remoteEntry, this)(this)
                logInstall(pending.id, remoteItem, fusResult(InstallOutcome.SUCCEEDED, pending))
                locals.updateLocalFeed()
                refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
                Result.success(installed)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Logger.error(t, "Failed to install $applicationType $build: ${t.message}")
                pending.error(t.message ?: t.toString())
                logInstall(pending.id, remoteItem, fusResult(InstallOutcome.FAILED, pending))
                LocalApplications.cleanupOldChannel(channel)
                if (!pending.state.value.isCanceled) notifications.showErrorMessage(t.message ?: t.toString())
                Result.failure(t)
            }
        }
    }

    /**
     * The stage argument is always the completed value; the outcome travels in result.
     */
    private fun logInstall(id: Int, item: RemoteFeedItem, result: String) {
        statisticsManager.logger.logVararg(
            Fus.Counters.ToolAction.install,
            LogInstallToolLambda(id, item.applicationType, FUS_COMPLETED, item.build, result),
        )
    }

    /**
     * Asks for the default update item with acceptSkipped = true, unlike skipDefaultUpdateItem; if
     * there is no update item, nothing happens.
     */
    override suspend fun updateApplication(applicationType: String, channelId: String) {
        val entry = findEntry(applicationType, channelId) ?: return
        val updateItem = entry.getDefaultUpdateItem(acceptSkipped = true) ?: return
        runPendingAction(entry.localItem) { progress ->
            updateApplication(entry, updateItem, progress, false)
        }
    }

    /**
     * Works inside a pending action the caller already registered, and exceptions propagate to
     * that caller. The statistic and the local feed refresh in finally run whether the install
     * succeeds or throws.
     */
    suspend fun updateApplication(
        localEntry: ApplicationManagerModelLocalEntry,
        updateItem: InstallItem,
        pending: ActionProgress,
        automatic: Boolean,
    ) {
        val local = localEntry.localItem
        val target = updateItem.remoteItem
        var patch = PatchOutcome.NO_PATCHES
        var result = InstallOutcome.FAILED
        try {
            // An update item that carries a channel is installed into that channel. Without one, a
            // new channel is allocated, and only that new channel is given settings from the
            // installed item, with installAutomatically copied from the old entry (false when it
            // has no settings).
            val channel = updateItem.channel ?: locals.allocNewChannel(updateItem, pending)
            val (installed, patchOutcome) = locals.install(updateItem, channel, pending, handlers)
            patch = patchOutcome ?: PatchOutcome.NO_PATCHES
            if (updateItem.channel == null) {
                channelSettings.updateSettings(
                    channel,
                    ChannelSettingsLambda(
                        LocalApplicationsFilter.fromFeedItem(installed),
                        localEntry.getSettings()?.installAutomatically ?: false,
                    ),
                )
            }
            activeHandler.onAppUpdate(installed)
            forEachHandler(ApplicationManagerImplDoUpdateApplication3(installed, localEntry, pending))
            installSteps.run(InstallStage.POST_INSTALL, installed)
            result = InstallOutcome.SUCCEEDED
        } finally {
            logUpdate(pending.id, local, target, automatic, fusResult(result, pending), patch)
            locals.updateLocalFeed()
        }
        // Reached only after a successful install into an existing channel, whose other builds are
        // then trimmed to the channel history.
        if (updateItem.channel != null) purgeChannel(localEntry, pending)
    }

    private fun logUpdate(
        id: Int,
        local: LocalFeedItem,
        target: RemoteFeedItem,
        automatic: Boolean,
        result: String,
        patch: PatchOutcome,
    ) {
        statisticsManager.logger.logVararg(
            Fus.Counters.ToolAction.update,
            LogUpdateToolLambda(
                id, local.applicationType, FUS_COMPLETED, local.build, target.build,
                myUpdatingAll, automatic, result, patch.name,
            ),
        )
    }

    /**
     * True only while updateAllInstalledApplications runs; the update and reinstall statistics
     * read it to mark updates made as part of an update-all.
     */
    @Volatile
    private var myUpdatingAll = false

    /**
     * Always installs the default update into a freshly allocated channel, then updates that
     * channel's settings through the lambda given the installed item's filter and this manager.
     */
    override suspend fun updateLocalApplication(applicationType: String, channelId: String) {
        val entry = findEntry(applicationType, channelId) ?: return
        val updateItem = entry.getDefaultUpdateItem(acceptSkipped = true) ?: return
        val local = entry.localItem
        runPendingAction(local) { progress ->
            var result = InstallOutcome.FAILED
            // Starts as the requested build so that a failed install logs the target, and is
            // replaced by the installed item's build once install returns.
            var newBuild = updateItem.remoteItem.build
            try {
                val channel = locals.allocNewChannel(updateItem, progress)
                val (installed, _) = locals.install(updateItem, channel, progress, handlers)
                newBuild = installed.build
                channelSettings.updateSettings(
                    channel,
                    ApplicationManagerImplDoUpdateLocalApplication2(LocalApplicationsFilter.fromFeedItem(installed), this),
                )
                activeHandler.onAppInstalled(installed)
                forEachHandler { it.doInstallItem(installed, progress) }
                installSteps.run(InstallStage.POST_INSTALL, installed)
                result = InstallOutcome.SUCCEEDED
            } finally {
                statisticsManager.logger.logVararg(
                    Fus.Counters.ToolAction.reinstall,
                    LogUpdateLocalToolLambda(
                        progress.id, applicationType, FUS_COMPLETED, local.build, newBuild, myUpdatingAll, fusResult(result, progress),
                    ),
                )
                locals.updateLocalFeed()
            }
        }
    }

    /**
     * Switches back to the instant rollback item without installing anything; the handlers and the
     * post-install steps see the rollback item as the installed one.
     */
    override suspend fun rollbackApplication(applicationType: String, channelId: String) {
        val entry = findEntry(applicationType, channelId) ?: return
        val rollbackItem = entry.getInstantRollbackItem() ?: return
        val actualItem = entry.localItem
        runPendingAction(actualItem) { progress ->
            var result = InstallOutcome.FAILED
            try {
                activeHandler.onAppRollback(actualItem, rollbackItem)
                forEachHandler(rollbackApplicationLambda(rollbackItem, actualItem, progress))
                installSteps.run(InstallStage.POST_INSTALL, rollbackItem)
                result = InstallOutcome.SUCCEEDED
            } finally {
                statisticsManager.logger.logVararg(
                    Fus.Counters.ToolAction.rollback,
                    LogRollbackToolLambda(applicationType, fusResult(result, progress), actualItem.build, rollbackItem.build),
                )
                locals.updateLocalFeed()
                refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
            }
        }
    }

    /**
     * Installs the downgrade build into the current item's own channel, then tells the active
     * handler it is a non-instant rollback.
     */
    override suspend fun downgradeApplication(applicationType: String, channelId: String) {
        val entry = findEntry(applicationType, channelId) ?: return
        val downgradeItem = entry.getDowngradeItem() ?: return
        val actualItem = entry.localItem
        runPendingAction(actualItem) { progress ->
            var result = InstallOutcome.FAILED
            try {
                val (installed, _) = locals.install(downgradeItem, actualItem.channel, progress, handlers)
                activeHandler.onAppRollback(actualItem, installed, instant = false)
                forEachHandler(ApplicationManagerImplDowngradeApplication21(installed, actualItem, progress))
                installSteps.run(InstallStage.POST_INSTALL, installed)
                result = InstallOutcome.SUCCEEDED
            } finally {
                statisticsManager.logger.logVararg(
                    Fus.Counters.ToolAction.downgrade,
                    LogDowngradeToolLambda(
                        progress.id, applicationType, FUS_COMPLETED, actualItem.build,
                        downgradeItem.remoteItem.build, fusResult(result, progress),
                    ),
                )
                locals.updateLocalFeed()
            }
        }
    }

    /**
     * The before steps and before handlers run first. Once the files are removed, the after
     * handlers run and the active handler drops the item.
     */
    override suspend fun uninstallApplication(applicationType: String, channelId: String) {
        val entry = findEntry(applicationType, channelId) ?: return
        val local = entry.localItem
        runPendingAction(local) { progress ->
            var uninstalled = false
            try {
                installSteps.run(InstallStage.BEFORE_UNINSTALL, local)
                forEachHandler { it.doUninstallApplicationBefore(local) }
                locals.uninstall(local, progress)
                // Set only once locals.uninstall returns, so the statistic below separates a
                // finished removal from one that failed at or before that call.
                uninstalled = true
                forEachHandler { it.doUninstallApplicationAfter(local) }
                activeHandler.onAppRemoved(local)
            } finally {
                if (uninstalled) {
                    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall, UninstallReportPrimary(local))
                } else {
                    statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall, UninstallReportSecondary(local))
                }
                locals.updateLocalFeed()
                refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
            }
        }
    }

    /**
     * Calls getDefaultUpdateItem without acceptSkipped. The filter comes from the saved settings,
     * falling back to one built from the installed item when reading them throws.
     */
    override suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) {
        val entry = findEntry(applicationType, channelId) ?: return
        val skipItem = entry.getDefaultUpdateItem()?.remoteItem ?: return
        val local = entry.localItem
        val filter = try {
            LocalApplicationsFilter.fromSettingsJSON(entry.getSettings())
        } catch (t: Throwable) {
            LocalApplicationsFilter.fromFeedItem(local)
        }
        // When the filter has no major version, the root item's major version is passed to
        // toggleVersionFilter before saving.
        if (filter.majorVersion() == null) filter.toggleVersionFilter(entry.rootItem.majorVersion)
        channelSettings.updateSettings(local.channel, skipUpdateLambda(filter))
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.skipUpdate, skipUpdateFusLambda(local, entry, skipItem))
        refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }

    /**
     * Saves the settings as given, then lets every handler react for this local item.
     */
    override suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings) {
        val entry = findEntry(applicationType, channelId) ?: return
        val local = entry.localItem
        channelSettings.saveChannelSettings(local.channel, settingsJson)
        forEachHandler(saveChannelSettingsLambda(local))
        refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }

    /**
     * Every section provider applies its part of the model to the installed item.
     */
    override suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel) {
        val entry = findEntry(applicationType, channelId) ?: return
        settingsSectionProviders.forEach { it.applyModelSettingsSection(entry.localItem, model) }
        refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }

    /**
     * Runs on the manager's scope and returns at once; detected tools are left out.
     */
    fun setAutoUpdateAllTools(autoUpdate: Boolean) {
        launch {
            modelHolder.model.value.localEntries.filter { !it.isDetected() }.forEach {
                channelSettings.updateSettings(it.getChannel(), setAutoUpdateAllToolsLambda(autoUpdate))
            }
            refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
        }
    }

    /**
     * Entries come from a model snapshot, and each entry's update item is fetched again just
     * before it is updated. For example, with three entries and the hidden overall progress
     * cancelled during the second, the second's progress is cancelled through the watcher and the
     * third is skipped.
     */
    override suspend fun updateAllInstalledApplications() {
        val entries = modelHolder.model.value.localEntries.filter { it.getDefaultUpdateItem() != null }
        if (entries.isEmpty()) return
        val all = progressManager.createProgress("", ActionProgress.ProgressType.HIDDEN, true)
        all.use {
            myUpdatingAll = true
            try {
                entries.forEach { entry ->
                    if (all.state.value.isCanceled) return@forEach
                    val updateItem = entry.getDefaultUpdateItem() ?: return@forEach
                    runPendingAction(entry.localItem) { progress ->
                        val watcher = launch { all.onCanceled(updateAllInstalledApplicationsLambda(progress)) }
                        try {
                            updateApplication(entry, updateItem, progress, false)
                        } finally {
                            watcher.cancel()
                        }
                    }
                }
            } finally {
                myUpdatingAll = false
            }
        }
    }

    override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
        val entry = findEntry(applicationType, channelId) ?: return
        val reSharperInstaller = handlers.filterIsInstance<ReSharperInstaller>().firstOrNull()
        if (entry.localItem.feedItem.resharper != null && reSharperInstaller != null) {
            reSharperInstaller.startInstaller(entry.localItem, arguments)
            return
        }
        locals.run(entry.localItem).start(arguments)
    }

    /**
     * Nothing happens when the entry has no item to activate for the given subitem.
     */
    override suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?) {
        val entry = findEntry(applicationType, channelId) ?: return
        val item = entry.findActivateItem(subitem) ?: return
        locals.run(item).startActivateFrame()
    }

    /**
     * First looks for the exact build among installed and detected items. If none matches, it
     * falls back to the model's entry for the same type and channel whatever its build. Launch
     * failures are logged and shown rather than thrown.
     */
    override suspend fun openProject(key: String, item: OpenItem, openItems: List<OpenItem>) {
        val local = (locals.localItems.value + locals.detectedItems.value).firstOrNull {
            it.applicationType == item.applicationType && it.channelId == item.channelId && it.build == item.build
        } ?: modelHolder.model.value.localEntries.firstOrNull {
            it.applicationType == item.applicationType && it.channelId == item.channelId
        }?.localItem
        if (local == null) {
            Logger.warn("No installed tool for $item to open $key")
            return
        }
        try {
            locals.run(local).startActivateProject(key)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to open $key with $local")
            notifications.showErrorMessage(t.message ?: t.toString())
        }
    }

    /**
     * When the options file is missing, an empty one is created along with its parent folders, so
     * the editor is handed an existing path.
     */
    override suspend fun openUserVmOptionsFile(
        applicationType: String,
        channelId: String,
        osIntegrationManager: OSIntegrationManager,
    ) {
        val entry = findEntry(applicationType, channelId) ?: return
        val file = entry.localItem.vmOptionsPath
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
        osIntegrationManager.editFile(file.absolutePath)
    }

    /**
     * The key manual replaces the manual ordering; any other key replaces the local ordering.
     */
    override suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String) {
        settingsManager.settings.update {
            val ordering = if (key == MANUAL_ORDERING) it.ordering.copy(manual = toolKeys) else it.ordering.copy(local = toolKeys)
            it.copy(ordering = ordering)
        }
    }

    /**
     * Replaces the channel's saved ordering with one entry per path, in the given order.
     */
    override suspend fun reorderSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>) {
        val entry = findEntry(applicationType, channelId) ?: return
        channelSettings.updateSettings(entry.getChannel()) { settings ->
            settings.ordering = subitemsPaths.map { ChannelItemOrdering(it) }.toMutableList()
        }
        refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }

    /**
     * Only the setting changes here; this call schedules no model refresh.
     */
    override suspend fun updateToolsInstallLocation(newInstallLocation: String) {
        settingsManager.settings.update { it.setApplicationInstallDirectory(newInstallLocation) }
    }

    /**
     * A refresh is always scheduled for the given reason. SETTINGS_CHANGED also runs
     * bulkUpdateOSLinks for every non-detected tool under one hidden progress, then cleanupOsLinks
     * on each handler that implements OSLinks.
     */
    override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        refresher.scheduleApplicationsListRefresh(reason)
        if (reason == ModelUpdateReason.SETTINGS_CHANGED) {
            // the install location, the shell scripts or the language changed: every tool's links follow
            val progress = progressManager.createProgress("", ActionProgress.ProgressType.HIDDEN)
            progress.use {
                modelHolder.model.value.localEntries.filter { !it.isDetected() }.forEach { entry ->
                    forEachHandler { it.bulkUpdateOSLinks(entry.localItem, progress) }
                }
            }
            forEachHandler { (it as? OSLinks)?.cleanupOsLinks() }
        }
    }

    /**
     * A user check is a refresh with the USER_REQUEST reason, so the settings branch does not run.
     */
    override suspend fun checkForUpdates() {
        scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }

    /**
     * Each tool that is neither detected nor installing is purged under its own hidden pending
     * action, so a tool busy with another action is skipped. Only an unscheduled purge schedules a
     * refresh afterwards.
     */
    override suspend fun purgeOldVersions(scheduled: Boolean) {
        modelHolder.model.value.localEntries.filter { !it.isDetected() && !it.isInstalling }.forEach { entry ->
            runPendingAction(entry.localItem, ActionProgress.ProgressType.HIDDEN) { progress ->
                purgeChannel(entry, progress)
            }
        }
        if (!scheduled) refresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }

    /**
     * Keeps the active item plus channelHistory - 1 others, taken in compareByVersion order, and a
     * channelHistory below 1 is raised to 1. For example, with channelHistory 3 and five items in
     * the channel, the four non-active items are sorted, the first two kept and the other two
     * cleaned up.
     */
    private suspend fun purgeChannel(entry: ApplicationManagerModelLocalEntry, progress: ActionProgress) {
        val active = locals.localItems.value.filter { it.channel.channelDirectory == entry.getChannel().channelDirectory }
        if (active.isEmpty()) return
        val activeItem = historyHolder.getHistory(active.first().channel).getActiveItem(active)
        val keep = settingsManager.settings.value.channelHistory.coerceAtLeast(1)
        val toRemove = active.filter { it != activeItem }
            .sortedWith(LocalFeedItem.compareByVersion)
            .drop(keep - 1)
        if (toRemove.isEmpty()) return
        // Each removed item is handed to every handler's cleanup action, and the active item's
        // install directory is passed to cleanUp as well.
        locals.cleanUp(toRemove, progress, listOf(File(activeItem.installDir))) { item ->
            forEachHandler(runCleanUpActionLambda(item))
        }
    }

    /**
     * Accepts a URI only if it has a non-empty host and a path that is more than slashes; handle
     * relies on this for its first segment.
     */
    override fun canHandle(uri: URI): Boolean =
        !uri.host.isNullOrEmpty() && uri.path.orEmpty().trim('/').isNotEmpty()

    /**
     * The host names the tool, the first path segment the action, and the second segment, if
     * present, the protocol. For host idea and path /navigate/reference, the action is navigate
     * and the protocol is reference. Each outcome (no tool, launch failure, success) logs its own
     * statistic, under navigate or project depending on the action.
     */
    override suspend fun handle(uri: URI) {
        val host = uri.host
        val segments = uri.path.orEmpty().trim('/').split('/')
        val action = segments[0]
        val protocol = segments.getOrElse(1) { "" }
        val isNavigate = action == NAVIGATE_ACTION
        val logger = statisticsManager.logger

        val tool = findToolForHost(host)
        if (tool == null) {
            Logger.warn("No installed tool handles $uri")
            if (isNavigate) {
                logger.logVararg(Fus.Counters.Extension.navigate, ApplicationManagerImplHandle2)
            } else {
                logger.logVararg(Fus.Counters.Extension.project, ApplicationManagerImplHandle3(protocol, action))
            }
            return
        }

        try {
            locals.run(tool).startActivateProtocol(uri.toString())
        } catch (t: Throwable) {
            Logger.error(t, "Failed to hand $uri to $tool")
            if (isNavigate) {
                logger.logVararg(Fus.Counters.Extension.navigate, HandleExtensionLambda(host))
            } else {
                logger.logVararg(Fus.Counters.Extension.project, HandleProjectLambda(host, protocol, action))
            }
            return
        }

        if (isNavigate) {
            logger.logVararg(Fus.Counters.Extension.navigate, ApplicationManagerImplHandle5(host))
        } else {
            logger.logVararg(Fus.Counters.Extension.project, ApplicationManagerImplHandle4(host, protocol, action))
        }
    }

    /**
     * Entries still installing are excluded. A host matches a tool's application type or its
     * IntelliJ Platform product code, ignoring case, and the first match in compareByVersion order
     * wins.
     */
    private fun findToolForHost(host: String): LocalFeedItem? =
        modelHolder.model.value.localEntries
            .filter { !it.isInstalling }
            .map { it.localItem }
            .filter {
                it.applicationType.equals(host, ignoreCase = true) ||
                    it.feedItem.intelliJPlatform?.productCode?.equals(host, ignoreCase = true) == true
            }
            .sortedWith(LocalFeedItem.compareByVersion)
            .firstOrNull()

    companion object {
        private const val NAVIGATE_ACTION = "navigate"
        private const val MANUAL_ORDERING = "manual"

        // Stage and result values of the usage statistics' tool actions
        private const val FUS_COMPLETED = "completed"
        private const val FUS_DECLINED = "declined"
        private const val FUS_ERROR = "error"

        // Returns every entry not installing whose root item's activation lists applicationType
        // among the types it dominates; an entry without activation data never matches.
        fun findDominatingActivationItem(
            localItems: List<ApplicationManagerModelLocalEntry>,
            applicationType: String,
        ): List<ApplicationManagerModelLocalEntry> =
            localItems.filter {
                !it.isInstalling && it.rootItem.activation?.dominates?.contains(applicationType) == true
            }

        @JvmStatic
        fun XmlUtilExa(): String? = null

        @JvmStatic
        fun controlFlag(): String? = null

        @JvmStatic
        fun cleanupStopMarker(): String? = null

        @JvmStatic
        fun flowToken(): String? = null

        @JvmStatic
        fun loopExitMarker(): String? = null

        @JvmStatic
        fun flowMarker(): String? = null

        @JvmStatic
        fun flowGuard(): String? = null
    }
}
