/*
 * Builds the whole application object graph for one process start and returns the native entry
 * point. Services are created in dependency order. Persistence (keychain, storage, settings) comes
 * first. Networking, accounts, feeds, local applications and managers follow, and the window comes
 * last. Many services share single instances, such as the keychain, download manager, progress
 * manager and TimeProvider. After construction it launches long-running collectors on
 * uiGlobalState for settings, login events, UI events and model changes, and sets up the optional
 * tray icon and hotkey. It then handles this launch's command-line arguments, schedules an initial
 * list refresh and shows the window unless minimizing was requested.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.ExternalResourceLoaderImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetManager
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ModelUpdater
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ReSharperInstaller
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SpaceProjectSource
import com.jetbrains.toolbox.SpaceVcsInfoProvider
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.VisualStudioProjectSource
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.isUnrestrictedConnection
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.IntelliJRecentProjectsSource
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.services.migrateDatalore
import com.jetbrains.toolbox.appLogFile
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.demo.ToolboxWindow
import compose.SnackbarManagerImpl
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon
import views.MenuStrings

/**
 * Each constructor below receives only objects created above it, so a new or moved val must stay
 * below everything it takes. The returned NativeApi has already processed this launch's arguments
 * with fromSecondInstance = false.
 */
fun createToolboxServices(cmd: CommandLine): AppNativeApi {
    val dataDirectory = StandardPaths.appLocalDataLocationFile
    val uiGlobalState = UIGlobalState()
    val notifications = Notifications.create(uiGlobalState)
    val osIntegrationManager = OSIntegrationManagerImpl.create(cmd, appLogFile)

    // The keychain backend is chosen from the data directory. This one instance is shared by
    // settings, analytics, all three account providers and the Windows keychain fixer.
    val keychain = KeychainImpl(selectBackend(dataDirectory))
    val storageManager = StorageManagerImpl(dataDirectory / "state.json")
    // Settings take storageManager and keychain, so both must exist before this line.
    val settingsManager = SettingsManagerImpl(dataDirectory / ".settings.json", storageManager, keychain)
    // The command-line flag can only switch window mode on; without it the stored value is left
    // untouched.
    if (cmd.isWindowMode) {
        settingsManager.settings.update { it.copy(ui = it.ui.copy(windowMode = true)) }
    }
    // A graphics API given on the command line wins over the stored internal setting. For any
    // value other than Default, the constant's name in upper case becomes the skiko.renderApi
    // system property. This has to happen here, before the window and any Skia rendering are
    // created further down.
    val graphicsApi = cmd.graphicsApi ?: settingsManager.settings.value.internal.graphicsApi
    if (graphicsApi != GraphicsApi.Default) System.setProperty("skiko.renderApi", graphicsApi.name.uppercase())
    val enterpriseConfigManager = EnterpriseConfigManagerImpl()
    val certificateManager = CertificateManagerImpl(settingsManager, enterpriseConfigManager)
    val downloadManager = DownloadManagerImpl(settingsManager, certificateManager)
    val backgroundTaskScheduler = BackgroundTaskScheduler(downloadManager)
    // The first task given to the scheduler cleans up the download directory in the background
    // instead of blocking startup.
    backgroundTaskScheduler.schedule { downloadManager.cleanupDownloadDirectory() }
    val progressManager = ProgressManager(notifications)

    // Statistics are logged to a file in the logs directory, while the record of what was sent is
    // kept as JSON in the data directory.
    val analytics = JetBrainsAnalyticsImpl(
        deviceId(), (logsDirectory / "statistics.log").path, (dataDirectory / "statistics-sent.json").path,
        progressManager, settingsManager, downloadManager, storageManager, PerformanceMetricsImpl(), keychain,
    )
    val statisticsManager = StatisticsManagerImpl(analytics, osIntegrationManager)

    // A single TimeProvider and ClientProvider are shared by the three account providers, and the
    // TimeProvider is also passed on to the refresher and the Space project source.
    val timeProvider = TimeProvider()
    val clientProvider = ClientProvider()
    val jetBrainsAccountProvider = JetBrainsAccountProviderImpl(
        settingsManager, IntellijPreferenceManager(), notifications, statisticsManager, clientProvider, keychain,
        downloadManager, osIntegrationManager, progressManager, timeProvider,
    )
    val spaceAccountProvider = SpaceAccountProviderImpl(
        clientProvider, keychain, downloadManager, osIntegrationManager, statisticsManager, notifications,
        timeProvider, SpaceDetailsProvider,
    )
    val enterpriseAccountProvider = ToolboxEnterpriseAccountProviderImpl(
        downloadManager, keychain, osIntegrationManager, notifications, timeProvider, enterpriseConfigManager,
        statisticsManager, clientProvider,
    )
    // Accounts are stored in their own file in the data directory. The provider list fixes which
    // providers the account manager works with: JetBrains, Space and enterprise.
    val accountManager = AccountManagerImpl(
        dataDirectory / ".accounts.json",
        WindowsKeychainFixer(storageManager, currentKeychain = keychain),
        backgroundTaskScheduler,
        listOf(jetBrainsAccountProvider, spaceAccountProvider, enterpriseAccountProvider),
        statisticsManager,
    )

    // Feed links depend on accounts and enterprise configuration, so everything feed-related is
    // built after the account manager.
    val linkUpdater = LinkUpdater(enterpriseConfigManager, accountManager)
    val capabilities = Capabilities()
    // This loader instance is shared: the remote feed downloader uses it, and feedjetManager is
    // given the same one further down.
    val feedJsonLoader = ApplicationFeedJSONLoader(SignatureManager(), capabilities, linkUpdater)
    val remoteApplications = RemoteApplications(
        FeedLocationProvider(userIdOnMachine(), linkUpdater, accountManager, settingsManager, storageManager),
        ApplicationFeedDownloader(feedJsonLoader, storageManager, accountManager),
        downloadManager,
        progressManager,
    )
    val channelSettingsManager = ChannelSettingsManager()
    val localFeed = LocalApplicationsFeed(settingsManager, notifications)
    // Local applications combine the installed-items feed with a detected-items feed derived from
    // the remote applications.
    val locals = LocalApplications(
        localFeed, DetectedApplicationsFeed(remoteApplications), downloadManager, channelSettingsManager, accountManager,
    )
    val pendingActions = ApplicationPendingActions(progressManager)
    val historyHolder = LocalApplicationsHistoryHolder()
    val intelliJPluginsProxy = IntelliJPluginsProxyImpl(locals, accountManager, settingsManager)
    val snackbarManager = SnackbarManagerImpl()

    // These handlers are passed as one list to ApplicationManagerImpl below. The uninstall
    // feedback callback runs on uiGlobalState so that showing a snackbar can suspend without
    // blocking the caller.
    val handlers = listOf(
        channelSettingsManager,
        IntelliJSettings(locals, intelliJPluginsProxy),
        ReSharperInstaller(channelSettingsManager, locals, progressManager),
        OSShellLaunchers(settingsManager, OSShellLaunchersScriptNameResolver(channelSettingsManager)),
        UninstallFeedbackHandler(locals) { item, feedback ->
            uiGlobalState.launch {
                // showSnackbar reports whether the user acted on the snackbar; the feedback URL is
                // opened only when it returns true.
                if (snackbarManager.showSnackbar(SnackbarInfo.uninstallFeedback(item.name))) {
                    osIntegrationManager.openUrl(feedback.url)
                }
            }
        },
        EnterpriseApplicationHandler(
            downloadManager, enterpriseConfigManager, accountManager, pendingActions, progressManager,
            channelSettingsManager, locals, historyHolder, backgroundTaskScheduler, intelliJPluginsProxy,
        ),
        osIntegrationManager.createActivationHandler(channelSettingsManager, settingsManager),
    )
    val settingsSectionProviders = listOf(
        IntelliJSettingsModelSectionProvider(channelSettingsManager, intelliJPluginsProxy),
        ReSharperSettingsModelSectionProvider(),
    )

    // The update manager gets the command line and the current Build.version, the latter through
    // its local-applications filter.
    val updateManager = UpdateManagerImpl(
        remoteApplications, locals, localFeed, notifications, progressManager, pendingActions, settingsManager,
        capabilities, statisticsManager,
        UpdateManagerLocalApplicationsFilter(remoteApplications, settingsManager, capabilities, Build.version),
        uiGlobalState, snackbarManager, cmd, storageManager,
    )
    val modelHolder = ApplicationManagerModelHolder()
    // ModelUpdater writes into modelHolder. The refresher, application manager, auto-update
    // manager and the Visual Studio project source read that same holder, as does the collector
    // launched further down.
    val modelUpdater = ModelUpdater(
        locals, remoteApplications, channelSettingsManager, historyHolder, settingsManager,
        listOf(VisualStudioApplicationsFilter(), UpdateManagerApplicationsFilter()), settingsSectionProviders, modelHolder,
    )
    val refresher = ApplicationsRefresher(
        locals, remoteApplications, modelUpdater, modelHolder, storageManager, updateManager, notifications,
        spaceAccountProvider, timeProvider,
    )
    // The periodic refresh is registered on the shared scheduler before the application manager
    // exists, since the refresher takes only lower-level services.
    refresher.scheduleRefresh(backgroundTaskScheduler)
    val applicationManager = ApplicationManagerImpl(
        settingsManager, storageManager, locals, remoteApplications, channelSettingsManager, historyHolder,
        modelHolder, refresher, pendingActions, progressManager, handlers, settingsSectionProviders,
        statisticsManager, notifications,
    )
    // The instance is not stored and nothing in this function refers to it again. The trailing
    // lambda re-evaluates isUnrestrictedConnection each time it is called, so the answer follows
    // the current connection.
    AutoUpdateManager(updateManager, settingsManager, applicationManager, progressManager, pendingActions, modelHolder) {
        isUnrestrictedConnection()
    }
    // As with the auto-update manager, this object is created and not kept here. It is wired to
    // the enterprise config, the downloader, the scheduler, the update manager and the snackbar
    // manager.
    EnterpriseAppVersionChecker(enterpriseConfigManager, downloadManager, backgroundTaskScheduler, updateManager, snackbarManager)
    // Both the update manager and the application manager are handed to the feedjet manager in one
    // list, next to the shared feed loader.
    val feedjetManager = FeedjetManagerImpl(
        downloadManager, progressManager, listOf(updateManager, applicationManager), notifications, feedJsonLoader,
    )

    val spaceService = SpaceServiceImpl(spaceAccountProvider)
    // The Space service is kept in a val because the projects manager's VCS info provider needs
    // the same instance.
    val serviceManager = ServiceManagerImpl(
        listOf(spaceService, DataloreServiceImpl(storageManager)), remoteApplications, statisticsManager,
        backgroundTaskScheduler,
    )
    // Recent projects come from three sources: IntelliJ config files, Space, and the Visual Studio
    // entries in the model holder.
    val projectsManager = ProjectsManagerImpl(
        listOf(
            IntelliJRecentProjectsSource(locals, osIntegrationManager),
            SpaceProjectSource(downloadManager, spaceAccountProvider, timeProvider),
            VisualStudioProjectSource(modelHolder, locals),
        ),
        settingsManager, statisticsManager, SpaceVcsInfoProvider(spaceService),
    )
    val fleetManager = FleetManager(locals, remoteApplications, applicationManager)
    val enterpriseInvitationManager = EnterpriseInvitationManagerImpl(settingsManager, enterpriseConfigManager, notifications)
    val enterpriseIntelliJAuthManager = EnterpriseIntelliJAuthManager(locals, accountManager, enterpriseConfigManager, downloadManager)
    // Protocol URLs are offered to this ordered list of handlers, with the application manager
    // placed last.
    val protocolHandler = JetBrainsProtocolHandler(
        listOf(
            jetBrainsAccountProvider, spaceAccountProvider, enterpriseAccountProvider, feedjetManager,
            enterpriseInvitationManager,
            FleetProtocolHandler(
                locals, remoteApplications, pendingActions, notifications, uiGlobalState, fleetManager,
                applicationManager, osIntegrationManager,
            ),
            InternalModeProtocolHandler(settingsManager, notifications),
            applicationManager,
        ),
    )

    // The window is built here but not shown. Showing happens through the UI event collector, the
    // tray icon, the hotkey or the final showWindow call.
    val window = ToolboxWindow(
        onWindowShown = WindowNavigationListener(applicationManager, statisticsManager, uiGlobalState, projectsManager),
        onWindowHidden = WindowDeactivatedHandler(statisticsManager, uiGlobalState),
        themeManager = ThemeManagerImpl(settingsManager),
        applicationManager = applicationManager,
        projectsManager = projectsManager,
        accountManager = accountManager,
        updateManager = updateManager,
        diskUsage = ApplicationDiskUsageImpl(locals, remoteApplications, downloadManager),
        osIntegrationManager = osIntegrationManager,
        snackbarManager = snackbarManager,
        settingsManager = settingsManager,
        storageManager = storageManager,
        feedjetManager = feedjetManager,
        endUserAgreementManager = EndUserAgreementManagerImpl(),
        resourceLoader = ExternalResourceLoaderImpl(downloadManager),
        statisticsManager = statisticsManager,
        enterpriseConfigManager = enterpriseConfigManager,
        enterpriseInviteManager = enterpriseInvitationManager,
        serviceManager = serviceManager,
        onboardingManager = OnboardingManagerImpl(storageManager, uiGlobalState),
    )

    // Each long-running collector gets its own coroutine on uiGlobalState, so one suspending
    // forever does not stop the others from starting.
    uiGlobalState.launch {
        SettingsObserver(
            settingsManager, projectsManager, osIntegrationManager, statisticsManager, localFeed, locals, applicationManager,
        ).observe()
    }
    uiGlobalState.launch {
        // A LoggedIn event also schedules an application list refresh on the application manager's
        // scope. Every event, LoggedIn included, still reaches AuthEventCollector.
        accountManager.authEvent.onEach {
            if (it is AuthEvent.LoggedIn) {
                applicationManager.launch { applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN) }
            }
        }.collect(AuthEventCollector(notifications, uiGlobalState))
    }
    uiGlobalState.launch {
        // UI events map to window actions here: ShowWindow shows the window, and
        // HideAndDisposeWindow hides and disposes it.
        uiGlobalState.events.collect {
            when (it) {
                UIEvent.ShowWindow -> window.show()
                UIEvent.HideAndDisposeWindow -> window.hideAndDispose()
            }
        }
    }
    uiGlobalState.launch {
        // Each new model value pushes the local entries both to the projects manager and to the
        // analytics tool statuses.
        modelHolder.model.collect {
            projectsManager.setLocalDominatingItems(it.localEntries)
            analytics.addToolsStatuses(it.localEntries)
        }
    }
    // The certificate prompt is answered with the snackbar's Boolean result, so the request id is
    // accepted only if the user confirms.
    certificateManager.onUntrustedCertificatePrompt { request ->
        certificateManager.acceptCertificate(
            request.id, snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate(request)),
        )
    }
    // The Datalore migration runs only after the service manager, application manager and snackbar
    // manager all exist.
    uiGlobalState.launch { migrateDatalore(serviceManager, applicationManager, locals, snackbarManager, uiGlobalState) }

    // If the startup tasks ask for exit, runBlocking holds the calling thread until exitGracefully
    // finishes. The same flag is also passed to NativeApi below.
    val shouldExit = osIntegrationManager.performStartupTasks(settingsManager)
    if (shouldExit) runBlocking { exitGracefully(statisticsManager) }

    // The tray icon shows the window next to it; where the desktop has no tray, the window alone serves.
    runCatching {
        // A missing resource gives a null stream, and ImageIO.read then throws. Any failure in
        // this block is caught by runCatching, logged as a warning, and startup continues without
        // the tray, its notifications or the hotkey.
        val image = TrayIcon::class.java.getResourceAsStream("/tray-icon.png").use { ImageIO.read(it) }
        // A click on the tray icon gives a screen location, which becomes the point where the
        // window is shown.
        val trayIcon = TrayIcon(image, Build.ApplicationName, i18n.tr(MenuStrings.strings[0]), { location ->
            window.show(Point(location.x, location.y))
        }, TrayIconAction(uiGlobalState, statisticsManager))
        // Notifications are shown through the tray icon, so this routing exists only when the tray
        // could be created.
        uiGlobalState.onShowNotification { trayIcon.showNotification(it) }
        val hotkey = GlobalHotkey(trayIcon) { uiGlobalState.launch { uiGlobalState.showWindow() } }
        uiGlobalState.launch {
            // distinctUntilChanged means the hotkey is set again only when the configured value
            // actually changes, not on every settings update.
            settingsManager.settings.map { it.ui.hotkey }.distinctUntilChanged().collect(hotkey::setHotkey)
        }
    }.onFailure { Logger.warn(it) { "No tray icon: ${it.message}" } }

    // The trailing lambda shows the window on uiGlobalState; NativeApi receives it alongside the
    // exit flag, the enterprise IntelliJ auth manager and the protocol handler.
    val nativeApi = NativeApi(shouldExit, enterpriseIntelliJAuthManager, protocolHandler) {
        uiGlobalState.launch { uiGlobalState.showWindow() }
    }
    // The argument list is rebuilt with the executable's absolute path first, followed by the
    // launch arguments.
    nativeApi.handleCommandLineArguments(listOf(OS.applicationExecutable.absolutePath) + cmd.arguments, fromSecondInstance = false)
    // The initial list refresh is scheduled with reason CONFIG_CHANGED, after the arguments have
    // been handled.
    applicationManager.launch { applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED) }
    // With the minimize flag, nothing here shows the window; it can still be opened later from the
    // tray, the hotkey or a UI event.
    if (!cmd.isMinimize) {
        uiGlobalState.launch { uiGlobalState.showWindow() }
    }
    return nativeApi
}
