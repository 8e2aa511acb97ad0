/*
 * Collects feature-usage events into a JSON-lines log file and periodically validates and posts
 * them as one report. A long-running coroutine drains logEventChannel into the file under
 * eventLogFileMutex. Flushing, enabling, reading, sending and resetting take the same mutex, and
 * the methods suffixed Unsafe are reached here only while it is held. Sending is gated by a
 * downloaded XML document that supplies the endpoint, a rollout percentage and a whitelist URL
 * whose rules replace the bundled validation metadata. Each state snapshot (settings, tools,
 * projects, services, users, OS, baseline) is limited to once a day by its own timestamp.
 */
package com.jetbrains.toolbox

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.intellij.internal.statistic.eventLog.validator.ValidationRuleStorage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Arrays
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

/**
 * Is its own CoroutineScope; the SupervisorJob default means one failing child coroutine does not
 * cancel the others, such as the file-writer loop.
 */
class JetBrainsAnalyticsImpl(
    private val deviceId: String,
    override val logFilePath: String,
    sentEventsFile: String,
    private val progressManager: ProgressManager,
    internal val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val storageManager: StorageManagerImpl,
    private val performanceMetrics: PerformanceMetrics,
    private val keychain: Keychain,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : JetBrainsAnalytics, CoroutineScope {
    /**
     * Holds the last report as pretty-printed JSON and is overwritten on every reported send
     * attempt, successful or not.
     */
    private val sentEvents: File = File(sentEventsFile)

    /**
     * While false the log writer stays null, so events drained from the channel are dropped rather
     * than written.
     */
    override var enabled: Boolean = false
        private set

    /**
     * Endpoint taken from the assistant document; reports are posted here only when
     * actualSendingPermitted is true.
     */
    private var url: String = ""
    /**
     * Stays false until a document is processed; until then flushReadSendAndReset only pushes back
     * the next send time.
     */
    private var fusAssistantProcessed: Boolean = false
    /**
     * True only when this device falls inside the document's rollout percentage and the URL is
     * non-empty.
     */
    private var actualSendingPermitted: Boolean = false

    /**
     * All dump timestamps start at EPOCH, so the first check of each one passes.
     */
    private var myHeartbeatDumpedAt: Instant = Instant.EPOCH
    private var myStateDumpedAt: Instant = Instant.EPOCH
    private var myUserStateDumpedAt: Instant = Instant.EPOCH
    private var myServiceStateDumpedAt: Instant = Instant.EPOCH
    private var myToolsStatesDumpedAt: Instant = Instant.EPOCH
    /**
     * Application directories already logged since the last daily tools dump; new tools can still
     * be logged the same day.
     */
    private var myToolsDumped: MutableSet<String> = mutableSetOf()
    private var myProjectsStatesDumpedAt: Instant = Instant.EPOCH
    private var myPerformanceDumpedToLogAt: Instant = Instant.EPOCH
    private var myBaselineDumpedAt: Instant = Instant.EPOCH
    private var myLastSendAt: Instant = Instant.EPOCH

    private val myStartTime: Instant = Instant.now()

    internal var eventLogFileWriter: BufferedWriter? = null
    /**
     * Created locked so the writer loop and every caller wait until the first init coroutine has
     * reset the file and unlocked it.
     */
    internal val eventLogFileMutex = Mutex(locked = true)

    /**
     * Bounded buffer of EVENT_BUFFER_SIZE events between producers and the single file-writing
     * coroutine.
     */
    internal val logEventChannel = Channel<LogEvent>(EVENT_BUFFER_SIZE)

    /**
     * flushReadSendAndReset calls performIfNecessary before every send; the action is built with a
     * one-day period.
     */
    private val updateFusAssistant = RepeatAfterPeriod(Duration.ofDays(1), UpdateFusAssistantAction(this)::invoke)

    /**
     * Shared by log lines, metadata and the posted payload; unknown keys are skipped and "_class"
     * marks polymorphic types.
     */
    internal val json = Json(jsonx) {
        ignoreUnknownKeys = true
        classDiscriminator = "_class"
    }

    /**
     * Same settings with pretty printing, used only for the sentEvents file.
     */
    private val jsonPrettyPrinted = Json(jsonxPrettyPrinted) {
        ignoreUnknownKeys = true
        classDiscriminator = "_class"
    }

    private val validationRuleStorage: SimpleValidationRuleStorage<EventLogBuild>

    internal val validator: SensitiveDataValidator<ValidationRuleStorage<EventLogBuild>>

    /**
     * Hash of the rule bytes last applied, so a downloaded whitelist identical to the current one
     * is not parsed again.
     */
    private var lastProcessedWhitelistHash: Int

    init {
        // Bundled metadata seeds the validation rules, so validation works before any whitelist
        // download succeeds.
        val metadata = javaClass.getResourceAsStream(decodedStrings[62]).readAllBytes()
        validationRuleStorage = SimpleValidationRuleStorage(
            parseMetadata(String(metadata)),
            { EventLogBuild.fromString(it) },
        )
        validator = SensitiveDataValidator(validationRuleStorage)
        // Seeds the hash with the bundled bytes so an identical downloaded whitelist is skipped.
        lastProcessedWhitelistHash = Arrays.hashCode(metadata)
        // enabled is still false here, so the reset only clears the writer; unlocking then lets
        // the writer loop and other callers proceed.
        launch {
            resetLogFileUnsafe()
            eventLogFileMutex.unlock()
        }
        // Loops until the channel is closed or the scope is cancelled.
        launch {
            // Writes the queued events to the log file.
            for (event in logEventChannel) {
                // The lock is taken per event so flush, read and reset never observe a
                // half-written line.
                eventLogFileMutex.withLock {
                    eventLogFileWriter?.apply {
                        write(json.encodeToString(LogEvent.serializer(), event))
                        newLine()
                    }
                }
            }
        }
    }

    /**
     * Declared after the init block; initializers run in order, so the logger exists only once
     * both coroutines are launched.
     */
    private val logWriter = JetBrainsAnalyticsLogWriter(this)

    /**
     * The bucket passed to the logger is derived from deviceId by userIdToBucket.
     */
    override val logger: FeatureUsageLogger = FeatureUsageLogger(
        1,
        sessionId,
        Build.version,
        userIdToBucket(deviceId),
        logWriter,
    )

    /**
     * Sends once statisticsPeriod milliseconds have passed since myLastSendAt; with a period of
     * 3600000 and a last send at 10:00, the first call after 11:00 sends.
     */
    internal suspend fun backgroundSend() {
        if (Instant.now()
                .isAfter(myLastSendAt.plusMillis(settingsManager.settings.value.internal.statisticsPeriod))
        ) {
            flushReadSendAndReset()
        }
    }

    /**
     * Order matters: the assistant is refreshed first, then under the lock the writer is flushed
     * before reading so buffered lines reach the file.
     */
    private suspend fun flushReadSendAndReset() {
        updateFusAssistant.performIfNecessary()
        // Pushing myLastSendAt forward makes backgroundSend wait a full period before retrying,
        // and the log file is left untouched.
        if (!fusAssistantProcessed) {
            Logger.warn(decodedStrings[31])
            myLastSendAt = Instant.now()
            return
        }

        eventLogFileMutex.withLock {
            flushEventLogFileUnsafe()
            if (enabled) {
                // The return leaves the whole function (withLock is inline and still releases the
                // mutex); with no events myLastSendAt is unchanged, so the next backgroundSend
                // tries again.
                val events = readMetricsFromFileUnsafe() ?: return
                if (actualSendingPermitted) {
                    sendMetricsAndResetLogFileUnsafe(events)
                } else {
                    // Outside the rollout the events are logged and saved locally as if sent, then
                    // discarded without posting.
                    reportSendingEventsUnsafe(events, true)
                    resetLogFileUnsafe()
                    myLastSendAt = Instant.now()
                }
            } else {
                // Disabled: the writer is closed and not reopened, so nothing more is written
                // until enabled again.
                resetLogFileUnsafe()
            }
        }
    }

    override suspend fun flushEventLogFile() {
        eventLogFileMutex.withLock {
            flushEventLogFileUnsafe()
        }
    }

    /**
     * Runs on this scope's IO context because flushing can block on disk.
     */
    private suspend fun flushEventLogFileUnsafe() {
        withContext(coroutineContext) {
            eventLogFileWriter?.flush()
        }
    }

    override suspend fun enable(enabled: Boolean) {
        eventLogFileMutex.withLock {
            enableUnsafe(enabled)
        }
    }

    /**
     * Returns early on an unchanged value so repeated calls do not truncate the log; the reset
     * reopens (and truncates) the file only when enabling.
     */
    internal suspend fun enableUnsafe(enabled: Boolean) {
        if (this.enabled == enabled) {
            return
        }
        this.enabled = enabled
        resetLogFileUnsafe()
        if (enabled) {
            // Baseline metrics follow the fresh file and are themselves limited to once a day.
            addBaselineMetrics()
        }
    }

    internal fun heartbeat() {
        // At most every 5 minutes (300000 ms); performance data is refreshed before the heartbeat
        // counter is logged.
        if (Instant.now() >= myHeartbeatDumpedAt.plusMillis(5 * 60 * 1000)) {
            performanceMetrics.updatePerformanceData()
            logger.log(Fus.Counters.Performance.heartbeat)
            myHeartbeatDumpedAt = Instant.now()
        }
    }

    /**
     * Logs CPU and memory counters, then runs the send path without waiting for statisticsPeriod;
     * it is still gated by the assistant document.
     */
    override suspend fun forceSend() {
        addPerformance()
        flushReadSendAndReset()
    }

    /**
     * Logs each field that changed, or every field when forced; the logged values are derived
     * states, not raw settings.
     */
    override fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean) {
        if (forced || oldSettings.update.installAutomatically != newSettings.update.installAutomatically) {
            addToolboxSettingsState(
                FusEnums.ToolboxSettingsField.AUTOUPDATE_TOOLBOX,
                newSettings.update.installAutomatically,
            )
        }
        if (forced || oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
            addToolboxSettingsState(
                FusEnums.ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS,
                newSettings.tools.updateAllAutomatically,
            )
        }

        // Only whether a hotkey is set is logged, not its value.
        if (forced || oldSettings.ui.hotkey != newSettings.ui.hotkey) {
            addToolboxSettingsState(FusEnums.ToolboxSettingsField.GLOBAL_HOTKEY, newSettings.ui.hotkey.isNotEmpty())
        }

        // Rollback counts as on only when more than one channel is kept: channelHistory 2 gives
        // true, 1 gives false.
        if (forced || newSettings.channelHistory != oldSettings.channelHistory) {
            addToolboxSettingsState(FusEnums.ToolboxSettingsField.ROLLBACK, newSettings.channelHistory > 1)
        }

        if (forced || oldSettings.autostart != newSettings.autostart) {
            addToolboxSettingsState(FusEnums.ToolboxSettingsField.AUTORUN, newSettings.autostart)
        }

        if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
            addToolboxSettingsState(FusEnums.ToolboxSettingsField.SHELL_SCRIPTS, newSettings.shellScripts.enabled)
        }

        // Custom location is true only for a non-empty directory that differs from
        // StandardPaths.appLocalDataLocation.
        val newRootDirForTools = newSettings.getApplicationInstallDirectory()
        if (forced || oldSettings.getApplicationInstallDirectory() != newRootDirForTools) {
            addToolboxSettingsState(
                FusEnums.ToolboxSettingsField.CUSTOM_LOCATION,
                newRootDirForTools.isNotEmpty() && newRootDirForTools != StandardPaths.appLocalDataLocation,
            )
        }

        if (forced || oldSettings.ui.theme != newSettings.ui.theme) {
            logger.log(
                Fus.States.Settings.theme,
                newSettings.ui.theme
            )
        }

        if (forced || oldSettings.ui.language != newSettings.ui.language) {
            logger.log(
                Fus.States.Settings.language,
                newSettings.ui.language.toString()
            )
        }
        // Forced logging reports the type when the proxy is enabled and DISABLED otherwise.
        if (forced) {
            logger.log(
                Fus.States.Settings.proxy,
                if (newSettings.proxy.enabled) newSettings.proxy.type else ProxyType.DISABLED
            )
        } else {
            // An enable toggle takes precedence over a type change; when only the type changes the
            // new type is logged as it stands; with neither, nothing is logged.
            val proxyType = if (oldSettings.proxy.enabled != newSettings.proxy.enabled) {
                if (newSettings.proxy.enabled) newSettings.proxy.type else ProxyType.DISABLED
            } else if (oldSettings.proxy.type != newSettings.proxy.type) {
                newSettings.proxy.type
            } else {
                null
            }
            if (proxyType != null) {
                logger.log(
                    Fus.States.Settings.proxy,
                    proxyType
                )
            }
        }

    }

    override fun addServiceState(serviceManager: ServiceManager) {
        // Once a day, logs the counts of Datalore and Space service instances.
        if (isTimeToDump(myServiceStateDumpedAt)) {
            val instances = serviceManager.serviceInstances.value
            val jBASubscriptions = instances.count { it is DataloreServiceInstance }
            val sDESubscriptions = instances.count { it is SpaceServiceInstance }
            logger.log(
                Fus.States.Common.services,
                jBASubscriptions,
                sDESubscriptions
            )
            myServiceStateDumpedAt = Instant.now()
        }
    }

    override fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
        // An empty list does not use up the daily slot, so the next non-empty call can still dump.
        val shouldDump = isTimeToDump(myToolsStatesDumpedAt) && localEntries.isNotEmpty()
        // Runs even when not dumping, so tools not yet in myToolsDumped are logged the same day;
        // the count state is logged only at a dump.
        addToolsStates(localEntries, shouldDump)
        addToolsCountStates(localEntries, shouldDump)
        if (shouldDump) {
            myToolsStatesDumpedAt = Instant.now()
        }
    }

    override fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) {
        if (isTimeToDump(myProjectsStatesDumpedAt) && projectEntries.isNotEmpty()) {
            // Projects of type Local go to the local builder, which also reads settings; every
            // other type counts as remote.
            val (local, remote) = projectEntries.partition { it.project.type == ProjectType.Local }
            logger.logVararg(
                Fus.States.Common.localProjectCount,
                localProjectCountBuilder(local, settingsManager)
            )
            logger.logVararg(Fus.States.Common.remoteProjectCount, remoteProjectCountBuilder(remote))
            myProjectsStatesDumpedAt = Instant.now()
        }
    }

    /**
     * Refreshes performance data on every call, writes it to the local log at most once a minute
     * or on quit, and swallows every Throwable so callers never fail.
     */
    override fun logPerformance(cpuOnly: Boolean, onQuit: Boolean) {
        try {
            performanceMetrics.updatePerformanceData(cpuOnly)

            if (Instant.now()
                    .isAfter(myPerformanceDumpedToLogAt.plusMillis(60 * 1000)) || onQuit
            ) {
                myPerformanceDumpedToLogAt = Instant.now()
                performanceMetrics.logMetrics()
                if (onQuit) {
                    // Uptime is measured from this object's construction, not from process start.
                    val duration = Duration.between(myStartTime, Instant.now())
                    val uptime = FusEnums.Uptime.of(duration)
                    // Joins whole days and the hour, minute and second parts, so 26 hours 3
                    // minutes shows as 1 day, 2 hours, 3 minutes and 0 seconds.
                    val readableDuration =
                        "${duration.toDays()}" + decodedStrings[38] + "${duration.toHoursPart()}" + decodedStrings[48] + "${duration.toMinutesPart()}" + decodedStrings[49] + "${duration.toSecondsPart()}" + decodedStrings[26]
                    Logger.info(decodedStrings[20] + "${uptime}${decodedStrings[59]}${readableDuration}")
                    logger.log(Fus.Counters.Performance.uptime, uptime)
                    addPerformance()
                }
            }
        } catch (e: Throwable) {
            Logger.info(e, decodedStrings[10])
        }
    }

    internal fun addStates() {
        // Comparing against default SelfSettings with forced true emits every settings field,
        // along with UI tab and OS states.
        if (isTimeToDump(myStateDumpedAt)) {
            addSettingsStates(settingsManager.settings.value, SelfSettings(), true)
            logger.log(
                Fus.States.UI.tabs,
                storageManager.storage.value.selectedMainPageTab
            )
            logger.log(Fus.States.OS.name, OSforStatistics)
            logger.log(Fus.States.OS.version, OSFlavorForStatistics, OSVersionForStatistics)
            logger.log(Fus.States.OS.architecture, OS.cpuArch)
            // The keychain state is logged only when keychainBackend returns a value.
            keychainBackend(keychain)?.let { backend ->
                logger.log(Fus.States.OS.keychain, backend)
            }
            myStateDumpedAt = Instant.now()
        }
    }

    override fun addUserStates(accountManager: AccountManager) {
        // Once a day, logs only whether any JetBrains and any Space accounts exist.
        if (isTimeToDump(myUserStateDumpedAt)) {
            logger.log(
                Fus.States.User.authenticated,
                accountManager.jba.accounts.value.isNotEmpty(),
                accountManager.space.accounts.value.isNotEmpty()
            )
            myUserStateDumpedAt = Instant.now()
        }
    }

    /**
     * Blank lines are skipped and a line that fails to decode is logged and dropped, so one bad
     * line does not lose the rest of the batch.
     */
    private suspend fun getRawEventsUnsafe(): List<LogEvent> {
        return withContext(Dispatchers.IO) {
            File(logFilePath).readLines().filter { it.isNotEmpty() }.mapNotNull {
                try {
                    json.decodeFromString(LogEvent.serializer(), it)
                } catch (e: Throwable) {
                    Logger.error(e, decodedRawStrings[0] + it + " " + e.message)
                    null
                }
            }
        }
    }

    /**
     * Closes the current writer; a new one is opened only when enabled, so a disabled state keeps
     * the old file on disk but writes nothing.
     */
    private suspend fun resetLogFileUnsafe() {
        withContext(coroutineContext) {
            eventLogFileWriter?.close()
            eventLogFileWriter = null
            if (enabled) {
                initLogFileUnsafe()
            }
        }
    }

    private suspend fun initLogFileUnsafe() {
        withContext(coroutineContext) {
            // A plain output stream truncates the file, so opening discards any earlier contents;
            // parent directories are created first.
            val file = File(logFilePath).apply { parentFile.mkdirs() }
            // Buffered, so lines reach disk only on flush or close; this is why sending flushes
            // before reading.
            eventLogFileWriter = file.outputStream().writer().buffered()
        }
    }

    private fun addToolsStates(localEntries: List<ApplicationManagerModelLocalEntry>, shouldDump: Boolean) {
        // A dump starts from an empty set so every tool is logged again; between dumps each
        // directory is logged once.
        if (shouldDump) {
            myToolsDumped.clear()
        }
        var customInstallationDirectoryCount = 0
        var renameUsagesCount = 0
        var eapEnabledCount = 0
        for (localItem in localEntries) {
            val applicationDir = localItem.localItem.applicationDir.absolutePath
            // Skipped tools are also left out of the counters, so counts are complete only on a
            // dump, when the set was just cleared.
            if (myToolsDumped.contains(applicationDir)) continue

            val remoteItem = localItem.rootItem
            val toolSettingsModel = localItem.getSettingsModel()
            // A tool without channel settings is treated as having default ChannelSettings.
            val toolsSettings = localItem.getSettings() ?: ChannelSettings()
            val quality = toolsSettings.filter.quality
            // A null or empty IntelliJ data location selects the default label; anything else
            // counts as a custom directory.
            val customDataDirectory = if (toolSettingsModel.intellij?.dataLocation.isNullOrEmpty()
            ) {
                decodedStrings[6]
            } else {
                customInstallationDirectoryCount++
                decodedStrings[16]
            }

            val wereUsagesRenamed =
                if (toolsSettings.customName.isNullOrEmpty()) {
                    decodedStrings[11]
                } else {
                    renameUsagesCount++
                    decodedStrings[47]
                }
            // A tool counts as EAP when the reference quality of order 10000 is better than its
            // filter quality per ApplicationQuality.isBetterThan.
            val isEapEnabled = ApplicationQuality(name = decodedStrings[24], order = 10000).isBetterThan(quality)

            if (isEapEnabled) {
                eapEnabledCount++
            }

            logger.logVararg(
                Fus.States.Common.installedTools,
                toolStateBuilder(
                    remoteItem,
                    toolsSettings,
                    customDataDirectory,
                    wereUsagesRenamed,
                    localItem,
                    quality,
                    toolSettingsModel
                ),
            )

            myToolsDumped.add(applicationDir)
        }

        // Summary states carry both a flag and a count; with three tools and one renamed,
        // RENAME_USAGES is logged as true with 1.
        if (shouldDump) {
            addToolSettingsState(
                FusEnums.ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES,
                customInstallationDirectoryCount > 0,
                customInstallationDirectoryCount
            )
            addToolSettingsState(
                FusEnums.ToolSettingsField.RENAME_USAGES,
                renameUsagesCount > 0,
                renameUsagesCount
            )
            addToolSettingsState(
                FusEnums.ToolSettingsField.EAP_ENABLED,
                eapEnabledCount > 0,
                eapEnabledCount
            )

        }
    }

    /**
     * Detected tools are counted apart from the rest: entries detected, detected, installed give
     * toolCount 1 and toolsWithCacheCount 2.
     */
    private fun addToolsCountStates(localEntries: List<ApplicationManagerModelLocalEntry>, shouldDump: Boolean) {
        if (!shouldDump) return
        var toolsCount = 0
        var toolsWithCacheCount = 0
        localEntries.forEach {
            if (it.isDetected()) {
                toolsWithCacheCount += 1
            } else {
                toolsCount += 1
            }
        }
        logger.log(Fus.States.Common.toolCount, toolsCount, toolsWithCacheCount)
    }

    private fun addToolboxSettingsState(field: FusEnums.ToolboxSettingsField, state: Boolean) {
        logger.log(Fus.States.Settings.toolbox, field, FusEnums.State.of(state))
    }

    private fun addToolSettingsState(field: FusEnums.ToolSettingsField, state: Boolean, amount: Int? = null) {
        logger.logVararg(Fus.States.Settings.tools, toolSettingsBuilder(field, state, amount))
    }

    /**
     * True only when strictly more than one day (86400000 ms) has passed since time; EPOCH always
     * passes.
     */
    private fun isTimeToDump(time: Instant) = Instant.now().isAfter(time.plusMillis(Duration.ofDays(1).toMillis()))

    private fun addBaselineMetric(group: EventLogGroup) {
        logger.logBaseline(group)
    }

    /**
     * The progress is hidden and is closed once getAsync returns, whatever the result.
     */
    private suspend fun loadFile(url: String): Pair<DownloadResult, ByteArray> {
        val downloadSession = downloadManager.createSession()
        val progress = progressManager.createProgress(
            decodedStrings[13],
            ActionProgress.ProgressType.HIDDEN
        )
        val file = downloadSession.getAsync(
            url,
            1024L * 1024,
            progress,
        )
        progress.close()

        return file
    }

    /**
     * Failed and NotConnected results give null; any other result goes on to XML parsing.
     */
    internal suspend fun downloadFUSAssistant(): Document? {
        val (result, bytes) = loadFile(decodedStrings[41])

        if (result is DownloadResult.Failed || result is DownloadResult.NotConnected) {
            Logger.error(decodedStrings[32] + if (result is DownloadResult.Failed) result.error else decodedStrings[23])
            return null
        }

        Logger.info(decodedStrings[39])
        val dbFactory = DocumentBuilderFactory.newInstance()
        // Downloaded XML must not resolve external entities or DTDs.
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        dbFactory.isExpandEntityReferences = false
        val dBuilder = dbFactory.newDocumentBuilder()
        // Parse errors are logged and turned into null, so callers see a single failure value.
        return runCatching { ByteArrayInputStream(bytes).use { dBuilder.parse(it) } }.getOrElse {
            Logger.error(it, decodedStrings[63] + (it.message ?: decodedStrings[33]))
            null
        }
    }

    /**
     * Returns true only after the endpoint, rollout and whitelist steps; the returns inside
     * runCatching leave the function directly because the lambda is inline.
     */
    internal suspend fun processFUSAssistant(file: Document): Boolean {
        return kotlin.runCatching {
            val props = file.getElementsByTagName(decodedStrings[43])
            // Only the first matching element is used; with none, the method returns false and
            // leaves fusAssistantProcessed unchanged.
            val element = (0 until props.length).asSequence().map { props.item(it) }.filterIsInstance<Element>()
                .firstOrNull() ?: return false
            val url = element.getAttribute(decodedStrings[52])
            this.url = url
            val percents = element.getAttribute(decodedStrings[61])
            // A non-numeric percentage throws here and is caught below, leaving the new url stored
            // but the document not counted as processed.
            actualSendingPermitted = isEnabled(Integer.parseInt(percents)) && url.isNotEmpty()
            // Whitelist errors are handled inside that call, so a bad whitelist still lets the
            // document count as processed.
            fetchAndProcessWhitelist(element.getAttribute(decodedStrings[3]) + decodedStrings[45])
            fusAssistantProcessed = true

            return true
        }.getOrElse {
            Logger.error(it, decodedStrings[2] + (it.message ?: decodedStrings[51]))
            false
        }
    }

    /**
     * A Failed download keeps the current rules.
     */
    private suspend fun fetchAndProcessWhitelist(url: String) {
        val (result, bytes) = loadFile(url)
        if (result is DownloadResult.Failed) {
            Logger.error(decodedStrings[50] + result.error)
            return
        }
        try {
            // The hash is stored before parsing, so a whitelist that fails to parse is not tried
            // again until its bytes change.
            if (lastProcessedWhitelistHash != Arrays.hashCode(bytes)) {
                lastProcessedWhitelistHash = Arrays.hashCode(bytes)
                validationRuleStorage.update(parseMetadata(String(bytes)))
            }
        } catch (e: Throwable) {
            Logger.error(e, decodedStrings[27] + (e.message ?: decodedStrings[33]))
        }
    }

    /**
     * Returns null when the log has no events; otherwise splits them into records of RECORD_SIZE,
     * so 450 events make records of 200, 200 and 50, and validates the whole report.
     */
    internal suspend fun readMetricsFromFileUnsafe(): ValidatedFusReport? {
        val rawEvents = getRawEventsUnsafe()
        if (rawEvents.isEmpty()) return null
        val report = ValidatedFusReport(
            decodedStrings[36],
            com.jetbrains.toolbox.deviceId(),
            decodedStrings[35],
            null,
            rawEvents.chunked(RECORD_SIZE).map { chunk -> ValidatedFusRecord(chunk) },
        )
        return validator.validateReport(report)
    }

    /**
     * Posts the report to url as a JSON object.
     */
    private suspend fun sendMetricsAndResetLogFileUnsafe(report: ValidatedFusReport) {
        return withContext(Dispatchers.IO) {
            val downloadSession = downloadManager.createSession()
            val progress =
                progressManager.createProgress(decodedSendStrings[5], ActionProgress.ProgressType.HIDDEN)

            val jsonObject = json.encodeToJsonElement(ValidatedFusReportSerializer(), report).jsonObject

            val (result, bytes) = downloadSession.post(url, jsonObject)
            progress.close()

            // With no connection the log is kept for a later attempt, but myLastSendAt moves so
            // the retry waits a full period.
            if (result is DownloadResult.NotConnected) {
                Logger.error(decodedSendStrings[2] + result.error)
                myLastSendAt = Instant.now()
                return@withContext
            }
            // A failed post is logged and reported as unsuccessful; the log is still reset below,
            // so those events are not resent.
            val isSuccess = if (result is DownloadResult.Failed) {
                Logger.error(decodedSendStrings[0] + result.error + " " + String(bytes))
                false
            } else {
                true
            }
            reportSendingEventsUnsafe(report, isSuccess)
            resetLogFileUnsafe()
            myLastSendAt = Instant.now()
        }
    }

    /**
     * Logs one summary per record and overwrites sentEvents with the full report.
     */
    private fun reportSendingEventsUnsafe(
        report: ValidatedFusReport,
        successful: Boolean,
    ) {
        Logger.info(
            (if (successful) decodedStrings[46] else decodedStrings[17]) + " " +
                report.records.joinToString(transform = recordSummary) + decodedStrings[60]
        )

        sentEvents.writeText(jsonPrettyPrinted.encodeToString(ValidatedFusReport.serializer(), report))
    }

    private fun isEnabled(percent: Int): Boolean {
        // Buckets devices by hash: a hash of -1234 gives 1234 % 100 = 34, inside the rollout for
        // 50 percent; 0 admits no device and 100 admits every one.
        return abs(deviceId.hashCode()) % 100 < percent
    }

    internal fun addBaselineMetrics() {
        // Once a day, logs a baseline entry for every counter group and every state group.
        if (isTimeToDump(myBaselineDumpedAt)) {
            (Fus.Counters.groups + Fus.States.groups).forEach {
                addBaselineMetric(it)
            }
            myBaselineDumpedAt = Instant.now()
        }
    }

    internal fun addPerformance() {
        // Passes method references so the logger builds the values when it logs.
        logger.logVararg(
            Fus.Counters.Performance.cpu,
            performanceMetrics::dumpCpuPerformance
        )
        logger.logVararg(
            Fus.Counters.Performance.memory,
            performanceMetrics::dumpMemory
        )
    }

    private fun parseMetadata(metadataJson: String): EventGroupRemoteDescriptors {
        return json.decodeFromString(metadataJson)
    }

    companion object {
        /**
         * Each table is decoded once when the companion object is initialised; the indices used
         * throughout the class depend on decoding order.
         */
        private val decodedStrings = decodeStrings()

        private val decodedOsStrings = decodeOsStrings()

        /**
         * Takes characters 24 to 36 of a random UUID, the last 12, so each process run gets its
         * own session id.
         */
        val sessionId: String = UUID.randomUUID().toString().substring(startIndex = 24, endIndex = 36)

        private val decodedRawStrings = decodeRawStrings()

        private val decodedSendStrings = decodeSendStrings()

        /**
         * Capacity of logEventChannel.
         */
        private const val EVENT_BUFFER_SIZE = 1000
        /**
         * Number of events per ValidatedFusRecord in a report.
         */
        private const val RECORD_SIZE = 200

        /**
         * Matches on both the group id and the event id of the OS version state.
         */
        internal fun isOSVersion(logEvent: LogEvent): Boolean {
            return logEvent.group.id == Fus.States.OS.group.id && logEvent.event.id == Fus.States.OS.version.eventId
        }

        /**
         * Mutates the event in place by replacing its data map with a copy in which two entries
         * are overwritten.
         */
        internal fun fixOSVersion(logEvent: LogEvent) {
            val currentData = logEvent.event.data.toMutableMap()
            currentData[decodedOsStrings[2]] = decodedOsStrings[0]
            currentData[decodedOsStrings[1]] = ""
            logEvent.event.data = currentData
        }

        // Decodes the main string table: length-prefixed chunks in two parts with different keys.
        private fun decodeStrings(): Array<String> {
            // Slots are filled in decoding order across both parts, up to 65 strings.
            val result = Array(65) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            // The first chunk length is fixed; each later length is the code of the character just
            // before that chunk.
            var chunkLength = 5
            var key = 54
            var index = -1
            var lastPart = false
            while (true) {
                index++
                result[count++] = decodeString(key, toXorChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = packed[index].code
                    continue
                }
                // After the first packed part is used up, decoding restarts once on the second
                // part with key 72 and a first length of '#'.code.
                if (lastPart) break
                lastPart = true
                packed = ""
                length = packed.length
                chunkLength = '#'.code
                key = 72
                index = -1
            }
            return result
        }

        /**
         * Single-character chunks get an extra XOR with 91 before the main pass; longer chunks
         * pass through unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val a = s.toCharArray()
            if (a.size < 2) {
                a[0] = (a[0].code xor 91).toChar()
                return a
            }
            return a
        }

        private fun decodeString(i: Int, a: CharArray): String {
            for (j in a.indices) {
                // Each character is XORed with the key XORed with a value from a seven-entry cycle
                // chosen by position; at position 8 with key 54 the cycle gives 4, so the mask is
                // 54 xor 4 = 50.
                a[j] = (a[j].code xor (i xor (when (j % 7) {
                    0 -> 47
                    1 -> 4
                    2 -> 123
                    3 -> 120
                    4 -> 8
                    5 -> 37
                    else -> 91
                }))).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return (String(a)).intern()
        }

        // Decodes the string table used by the OS version fix-up.
        private fun decodeOsStrings(): Array<String> {
            // Fills three slots from a single part with key 7 and a first chunk length of 11.
            val result = Array(3) { "" }
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 11
            var index = -1
            while (true) {
                index++
                result[count++] = decodeOs(7, toXorCharsOs(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                chunkLength = packed[index].code
            }
            return result
        }

        private fun toXorCharsOs(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR with 101 before the main pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 101).toChar()
                return chars
            }
            return chars
        }

        private fun decodeOs(i: Int, a: CharArray): String {
            for (j in a.indices) {
                // Same scheme as decodeString with its own seven-entry cycle; at position 0 with
                // key 7 the mask is 7 xor 49 = 54.
                a[j] = (a[j].code xor (i xor (when (j % 7) {
                    0 -> 49
                    1 -> 35
                    2 -> 2
                    3 -> 33
                    4 -> 115
                    5 -> 96
                    else -> 101
                }))).toChar()
            }
            return (String(a)).intern()
        }

        // Decodes the string table used while reading raw events.
        private fun decodeRawStrings(): Array<String> {
            // Fills two slots from a single part with key 57, starting with a chunk length of
            // '%'.code.
            val result = Array(2) { "" }
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '%'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decodeRaw(57, toXorCharsRaw(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                chunkLength = packed[index].code
            }
            return result
        }

        private fun toXorCharsRaw(s: String): CharArray {
            val a = s.toCharArray()
            // Single-character chunks get an extra XOR with 23 before the main pass.
            if (a.size < 2) {
                a[0] = (a[0].code xor 23).toChar()
                return a
            }
            return a
        }

        private fun decodeRaw(i: Int, a: CharArray): String {
            for (j in a.indices) {
                // Same scheme with its own cycle; at position 1 with key 57 the mask is 57 xor 108
                // = 85.
                a[j] = (a[j].code xor (i xor (when (j % 7) {
                    0 -> 60
                    1 -> 108
                    2 -> 69
                    3 -> 19
                    4 -> 108
                    5 -> 13
                    else -> 23
                }))).toChar()
            }
            return (String(a)).intern()
        }

        // Decodes the string table used while sending metrics.
        private fun decodeSendStrings(): Array<String> {
            // Fills six slots from two parts: key 16 with first length '1'.code, then key 72 with
            // first length '/'.code.
            val result = Array(6) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '1'.code
            var key = 16
            var index = -1
            var lastPart = false
            while (true) {
                index++
                result[count++] = decodeSend(key, toXorCharsSend(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = packed[index].code
                    continue
                }
                if (lastPart) break
                lastPart = true
                packed = ""
                length = packed.length
                chunkLength = '/'.code
                key = 72
                index = -1
            }
            return result
        }

        private fun toXorCharsSend(s: String): CharArray {
            val a = s.toCharArray()
            // Single-character chunks get an extra XOR with 74 before the main pass.
            if (a.size < 2) {
                a[0] = (a[0].code xor 74).toChar()
                return a
            }
            return a
        }

        private fun decodeSend(i: Int, a: CharArray): String {
            for (j in a.indices) {
                // Same scheme with its own cycle; at position 2 with key 16 the mask is 16 xor 69
                // = 85.
                a[j] = (a[j].code xor (i xor (when (j % 7) {
                    0 -> 64
                    1 -> 99
                    2 -> 69
                    3 -> 37
                    4 -> 76
                    5 -> 2
                    else -> 74
                }))).toChar()
            }
            return (String(a)).intern()
        }
    }
}
