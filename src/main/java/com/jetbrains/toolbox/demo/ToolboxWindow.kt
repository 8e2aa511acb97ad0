/*
 * Builds, shows and hides one Compose desktop window, keeping the same ComposeWindow between show
 * calls and building a new one once the old one has been disposed. show() does its work on the
 * Swing thread: it reuses the current window, toggles it hidden, or calls create(), which sizes
 * and places the frame with fitWindowIntoScreen and getDisplaySize and installs
 * ToolboxWindowContent. That content hands the managers to screens through composition locals and
 * registers shortcuts on the ComposeApplicationWindow wrapper, which routes key events to them.
 * hideWindow hides the window at once and disposes it later, so a quick re-show can cancel the
 * dispose and reuse the frame. savedState carries rememberSaveable values from one window instance
 * to the next.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific

import compose.ApplicationWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.ToolboxSnackbar
import compose.navigation.Hotkey
import compose.navigation.Navigator
import compose.navigation.checkForUpdates
import compose.navigation.navigateBack
import compose.navigation.navigateToKitchenSink
import compose.navigation.navigateToSettings
import compose.navigation.quitApp

import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage

import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities

import jewel.JewelTheme
import jewel.darkTheme
import jewel.lightTheme

import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

import unnamed.DisposableSignalSubscription

import navigation.NavigatorImpl
import navigation.Screen

import org.tinylog.kotlin.Logger

class ToolboxWindow(
  private val onWindowShown: (Navigator) -> Unit,
  private val onWindowHidden: () -> Unit,
  private val themeManager: ThemeManager,
  private val applicationManager: ApplicationManager,
  private val projectsManager: ProjectsManager,
  private val accountManager: AccountManager,
  private val updateManager: UpdateManager,
  private val diskUsage: ApplicationDiskUsage,
  private val osIntegrationManager: OSIntegrationManager,
  internal val snackbarManager: SnackbarManagerImpl,
  internal val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
  private val feedjetManager: FeedjetManager,
  private val endUserAgreementManager: EndUserAgreementManager,
  private val resourceLoader: ExternalResourceLoader,
  private val statisticsManager: StatisticsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseInviteManager: EnterpriseInvitationManager,
  private val serviceManager: ServiceManager,
  private val onboardingManager: OnboardingManager
) : CoroutineScope {

  /**
   * Assigned while ToolboxWindowContent composes, so it must not be read before the window's
   * content has first been composed, or lateinit access throws.
   */
  lateinit var navigator: NavigatorImpl
  /**
   * Filled from SaveableStateRegistry.performSave when the focus listener hides the window; create
   * builds each new registry from it, so rememberSaveable values outlive a disposed window.
   */
  private val savedState: MutableMap<String, List<Any?>> = mutableMapOf()
  /**
   * Point.Zero means no location has been given yet, and fitWindowIntoScreen then places the
   * window on the screen under the mouse.
   */
  private var lastKnownLocation = Point.Zero
  /**
   * Time in milliseconds of the last show or focus-driven hide, compared against by show's 250 ms
   * check on Windows.
   */
  private var lastShowStateChange = 0L
  private var focusListener: ToolboxWindowFocusListener? = null

  /**
   * Loaded once per instance from a classpath resource; any failure is logged and leaves the icon
   * null.
   */
  private val icon: BufferedImage? =
    try {
      Thread.currentThread().contextClassLoader.getResourceAsStream(STRINGS[47]).use { ImageIO.read(it) }
    } catch (t: Throwable) {
      Logger.error(t)
      null
    }

  /**
   * Every read combines a new SupervisorJob with the IO dispatcher, so launch calls in this class
   * that name no dispatcher, such as the shortcut actions, run on IO.
   */
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.IO

  @OptIn(ExperimentalComposeUiApi::class)
  fun create(initialScreen: Screen = Screen.Main) {
    if (dummyComponent == null) {
      // Invisible helper frame placed far off-screen
      val dummyFrame = JFrame().apply {
        defaultCloseOperation = JFrame.HIDE_ON_CLOSE
        size = Dimension(0, 0)
        location = java.awt.Point(-1000000, -1000000)
        isVisible = false
      }
    }


    // With lastKnownLocation still Point.Zero, the size and place come from the screen under the
    // mouse pointer.
    val (fitSize, fitLocation) = fitWindowIntoScreen(lastKnownLocation)
    val currentSettings = settingsManager.settings.value.ui

    val window = ComposeWindow()
    window.title = STRINGS[6]

    window.setIconImage(icon)
    window.isResizable = false
    // Undecorated unless running on macOS or window mode is on.
    window.isUndecorated = !OS.isMac && !currentSettings.windowMode
    window.setSize(fitSize.width, fitSize.height)
    window.location = java.awt.Point(fitLocation.x, fitLocation.y)

    // Closing only hides the frame; the windowClosing listener below then sends it through
    // hideWindow for the delayed dispose.
    window.defaultCloseOperation = JFrame.HIDE_ON_CLOSE

    val color = if(themeManager.isDarkTheme) darkTheme.background else lightTheme.background
    // The AWT background takes the red, green, blue and alpha of the dark or light theme's
    // background, depending on the theme in use.
    window.background = Color(color.red, color.green, color.blue, color.alpha)

    // The lambda accepts every value as saveable, so performSave stores objects as they are,
    // without converting them.
    val saveableStateRegistry = SaveableStateRegistry(savedState) { true }
    // The second callback hides the window, stamps lastShowStateChange so show's Windows check
    // ignores an immediate re-show, and copies the registry's saved values into savedState for the
    // next create.
    focusListener = ToolboxWindowFocusListener(
      currentSettings.windowMode,
      {
        onWindowShown(navigator)
      },
      {
        hideWindow(it)
        lastShowStateChange = System.currentTimeMillis()

        val saved = saveableStateRegistry.performSave()
        savedState.putAll(saved)
      }

    )
    // A local copy keeps the same listener instance for this window and its wrapper even after
    // hideWindow clears the property.
    val focusListener = focusListener
    window.addWindowFocusListener(focusListener)

    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(windowEvent: WindowEvent?) {
        hideWindow(window)
      }
    })

    window.isAutoRequestFocus = true
    window.preferredSize = Dimension(fitSize.width, fitSize.height)
    // pack lays the frame out at the fitted size before it is shown.
    window.pack()

    if(OS.isMac) {
      setupWindowPlatformSpecific(window, currentSettings.windowMode)
    }

    val aWindow = ComposeApplicationWindow(window, focusListener)

    // Key presses reach the wrapper's preview shortcuts first and its normal shortcuts afterwards.
    window.setContent(
      onPreviewKeyEvent = { e -> aWindow.onPreviewKeyEvent(e) },
      onKeyEvent = { e -> aWindow.onKeyEvent(e) },
    ) {
        ToolboxWindowContent(
          saveableStateRegistry,
          initialScreen,
          aWindow
        )
    }

    // Stored so hideWindow can dispose this wrapper and clear its shortcuts.
    composeApplicationWindow = aWindow

    // Location and size are applied again once the frame is visible.
    window.isVisible = true
    window.location = java.awt.Point(fitLocation.x, fitLocation.y)
    window.size = Dimension(fitSize.width, fitSize.height)
    window.toFront()

    // Runs after the window is visible, on every OS; on macOS this is the second call in create.
    setupWindowPlatformSpecific(window, currentSettings.windowMode)

    val renderApi = window.renderApi
    Logger.info(STRINGS[4] + renderApi)

    // Assigned last; show checks this field to decide between reusing the window and calling
    // create.
    myWindow = window
  }

  /**
   * The pending delayed dispose; show cancels it so the still-existing window can be shown again.
   */
  private var closeWindowJob: Job? = null

  private var composeApplicationWindow: ComposeApplicationWindow? = null

  private var myWindow: ComposeWindow? = null

  @Composable
  fun ToolboxWindowContent(
    saveableStateRegistry: SaveableStateRegistry,
    initialScreen: Screen,
    composeApplicationWindow: ComposeApplicationWindow
  ) {
    CompositionLocalProvider(
      LocalSaveableStateRegistry provides saveableStateRegistry,
    ) {
      // Unfinished technical onboarding comes first, even when the user agreement is not accepted
      // yet; only when both are done is the requested screen used.
      val onboardedInitialScreen = if(!onboardingManager.technicalOnboardingFinished.value) {
        Screen.Onboarding
      } else if(!endUserAgreementManager.accepted) {
        Screen.EndUserAgreement
      } else {
        initialScreen
      }

      // Because the registry accepts any value, a NavigatorImpl saved on a focus-driven hide is
      // reused as is by the next window, keeping its screen stack; each tab change is also written
      // to storage.
      navigator = rememberSaveable {
        NavigatorImpl(onboardedInitialScreen, storageManager, onAfterTabChange = { tab -> storageManager.storage.update { it.copy(selectedMainPageTab = tab) } })
      }
      // Keyed on the chosen screen, so it navigates on first composition, also moving a restored
      // navigator there, and again whenever the chosen screen changes.
      LaunchedEffect(onboardedInitialScreen) {
        navigator.navigate(onboardedInitialScreen)
      }

      val applicationModel by applicationManager.state.collectAsState()
      val settings by settingsManager.settings.collectAsState()

      // The remembered lambda is rebuilt only when the settings value changes, so setupLocale runs
      // again after, for example, a language change, not on every recomposition.
      val uii18n by derivedStateOf(remember(settings) { { setupLocale(settings.ui.language.locale) } })

      // These subscriptions last as long as this composition and end when the window's content is
      // disposed.
      DisposableSignalSubscription(ModalProgressSubscriber(this@ToolboxWindow))

      DisposableSignalSubscription(ModalFinishedSubscriber(this@ToolboxWindow))

      DisposableSignalSubscription(ProxyCredentialsSubscriber(this@ToolboxWindow))

      val updateInfo by updateManager.status.collectAsState()

      ApplicationShortcuts(composeApplicationWindow, navigator, applicationManager, settingsManager)

      // The host state is kept through the registry as well; connect runs on each recomposition,
      // handing the current host to the snackbar manager.
      val snackbarHostState = rememberSaveable { SnackbarHostState() }
      val scaffoldState = rememberScaffoldState(snackbarHostState = snackbarHostState)
      snackbarManager.connect(scaffoldState.snackbarHostState)

      CompositionLocalProvider(
        LocalApplicationWindow provides composeApplicationWindow,
        LocalApplicationManager provides applicationManager,
        LocalProjectsManager provides projectsManager,
        LocalAccountManager provides accountManager,
        LocalOsIntegration provides osIntegrationManager,
        LocalSettingsManager provides settingsManager,
        LocalStorageManager provides storageManager,
        LocalUpdateManager provides updateManager,
        LocalDiskUsage provides diskUsage,
        LocalFeedjetManager provides feedjetManager,
        LocalThemeManager provides themeManager,
        LocalI18n provides uii18n,
        LocalSnackbarManager provides snackbarManager,
        LocalExternalResourceLoader provides resourceLoader,
        LocalStatisticsManager provides statisticsManager,
        LocalEnterpriseConfigManager provides enterpriseConfigManager,
        LocalEnterpriseInviteManager provides enterpriseInviteManager,
        LocalServiceManager provides serviceManager,
        LocalEndUserAgreementManager provides endUserAgreementManager,
        LocalOnboardingManager provides onboardingManager,
      ) {
        // The three dialogs sit outside the Scaffold, inside the theme, so they are not part of
        // any single screen.
        JewelTheme(themeManager.isDarkTheme) {
          Scaffold(scaffoldState = scaffoldState, snackbarHost = { SnackbarHost(it) { data -> ToolboxSnackbar(data) } }) {
            NavigationHost(
              navigator = navigator
            ) { screen ->
              ScreenContent(screen, this@ToolboxWindow, composeApplicationWindow, applicationModel, uii18n)
            }

            FabUpdateServiceStatus(updateInfo, navigator, resourceLoader)
          }

          LicenseAgreementDialog(applicationManager, uii18n)
          FeedjetInstallDialog(feedjetManager, uii18n)
          EnterpriseInvitationDialog(enterpriseInviteManager, enterpriseConfigManager, uii18n)
        }
      }
    }
  }

  /**
   * MouseInfo may return null or throw when no pointer is available; both cases give null.
   */
  private fun getMouseLocation(): Point? {
    return kotlin.runCatching { MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) } }.getOrNull()
  }

  /**
   * Example: screen at 0,0 sized 1920x1080 with a 25 px top inset, no location, not Windows:
   * height is min(864, 700) = 700, the start point 1920,0 is clamped to x in 0..1480 and y in
   * 25..380, giving 1480,25. On Windows with a 40 px bottom inset the start point 1920,1080
   * becomes 1480,340.
   */
  private fun fitWindowIntoScreen(initialLocation: Point): Pair<IntSize, IntOffset> {
    val (screenBounds, insets) = if(initialLocation == Point.Zero) {
      getDisplaySize(getMouseLocation() ?: Point.Zero)
    } else {
      getDisplaySize(initialLocation)
    }

    // Height is 80 % of the screen, capped at 700; a 600 px screen gives 480.
    val maxHeight = if(screenBounds == null) 700 else min((screenBounds.height * 0.8).toInt(), 700)
    val size = IntSize(440, maxHeight)
    val location = (if(initialLocation != Point.Zero || screenBounds == null) {
      initialLocation
    } else {
      // Default to the screen's top-right corner (bottom-right on Windows)
      if(OS.isWindows) {
        Point(screenBounds.x + screenBounds.width, screenBounds.y + screenBounds.height)
      } else {
        Point(screenBounds.x + screenBounds.width, screenBounds.y)
      }
    }).let {
      // Without screen bounds nothing is clamped, and Point.Zero becomes 0,0.
      if(screenBounds == null) {
        IntOffset(initialLocation.x, initialLocation.y)
      } else {
        IntOffset(
          it.x.coerceIn(screenBounds.x + insets.left, screenBounds.x + screenBounds.width - insets.right - size.width),
          it.y.coerceIn(screenBounds.y + insets.top, screenBounds.y + screenBounds.height - insets.bottom - size.height)
        )
      }
    }

    val sizeString = size.toString()
    val locationString = location.toString()
    Logger.info(STRINGS[16] + sizeString + STRINGS[21] + initialLocation + STRINGS[18] + locationString)
    return Pair(size, location)
  }

  private var dummyComponent: JFrame? = null

  /**
   * Forced, so it skips the Windows debounce and always shows rather than toggles.
   */
  fun show(screen: Screen = Screen.Main) {
    return show(Point.Zero, screen, true)
  }

  /**
   * Example on Windows: a focus-driven hide at t = 1000 ms followed by an unforced show at t =
   * 1100 ms gives diff 100, below 250, so the call only logs and returns.
   */
  fun show(location: Point = Point.Zero, initialScreen: Screen = Screen.Main, force: Boolean = false) {

    val currentTime = System.currentTimeMillis()
    val diff = currentTime - lastShowStateChange
    if(OS.isWindows && diff < 250 && !force) {
      Logger.info(STRINGS[8] + diff + STRINGS[37])
      return
    }

    lastShowStateChange = currentTime
    // Only an explicit location is remembered; later shows with Point.Zero keep the previous one.
    if(location != Point.Zero) {
      lastKnownLocation = location
    }

    SwingUtilities.invokeLater {
      val window = myWindow
      if(window != null) {
        Logger.debug(STRINGS[24])
        closeWindowJob?.cancel()
        closeWindowJob = null
        // An unforced show on a visible window acts as a toggle and hides it.
        if(force || !window.isVisible) {
          // Without a known location the reused window keeps its current place and size.
          if(lastKnownLocation != Point.Zero) {
            val (fitSize, fitLocation) = fitWindowIntoScreen(lastKnownLocation)
            window.setLocation(fitLocation.x, fitLocation.y)
            window.setSize(fitSize.width, fitSize.height)
          }
          window.isVisible = true
          window.toFront()
          setupWindowPlatformSpecific(window, settingsManager.settings.value.ui.windowMode)
          if(OS.isMac) {
            NativeInteropMacOs.allowActivation()
          }
          onWindowShown(navigator)
        } else {
          hideWindow(window)
        }
      } else {
        // No window exists yet, or it was disposed, so a new one is built; in window mode
        // onWindowShown is not called here.
        if(OS.isMac) {
          NativeInteropMacOs.allowActivation()
        }
        create(initialScreen)
        if(!settingsManager.settings.value.ui.windowMode) {
          onWindowShown(navigator)
        }
      }
    }
  }


  /**
   * Hides and disposes immediately on the Swing thread, without hideWindow's delay or
   * onWindowHidden.
   */
  fun hideAndDispose() {
    if(myWindow != null) {
      SwingUtilities.invokeLater {
        myWindow?.isVisible = false
        myWindow?.dispose()
      }
    }
  }

  /**
   * Returns early for an already hidden window, so repeated close or focus events do not restart
   * the timer. Otherwise it hides at once, calls onWindowHidden, and schedules the dispose on the
   * Swing thread after reuseWindowTimeoutMillis (negative values count as 0), or with no delay in
   * window mode.
   */
  private fun hideWindow(window: ComposeWindow) {
    Logger.info(STRINGS[43])

    if(!window.isVisible) {
      return
    }

    closeWindowJob?.cancel()
    closeWindowJob = launch(Dispatchers.Swing) {
      if(!settingsManager.settings.value.ui.windowMode) {
        delay(max(settingsManager.settings.value.internal.reuseWindowTimeoutMillis, 0L))
      }

      Logger.debug(HIDE_WINDOW_STRINGS[2])
      try {
        window.isVisible = false
        window.dispose()
      } catch (e: Throwable) {
        Logger.error(e, HIDE_WINDOW_STRINGS[0])
      }

      // Cleared so the next create installs a fresh listener.
      if(focusListener != null) {
        runCatching {
          window.removeWindowFocusListener(focusListener)
        }
        focusListener = null
      }

      // Clearing myWindow makes the next show build a new window through create.
      composeApplicationWindow?.dispose()
      composeApplicationWindow = null
      myWindow = null
      closeWindowJob = null

      launch(Dispatchers.IO) {
        System.gc()
      }
    }

    window.isVisible = false
    onWindowHidden()

    launch(Dispatchers.IO) {
      System.gc()
    }
  }

  /**
   * Back pops the navigator and hides the window when there is nothing left to pop; the kitchen
   * sink shortcut is registered only in snapshot builds or when the internal setting allows it.
   */
  private fun ApplicationShortcuts(
    window: ComposeApplicationWindow,
    navigator: Navigator,
    applicationManager: ApplicationManager,
    settingsManager: SettingsManager
  ) {
    window.addShortcut(navigateBack, false) {
      if(!navigator.pop()) {
        (window.window as? ComposeWindow)?.let { hideWindow(it) }
      }
    }
    window.addShortcut(navigateToSettings) {
      statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {}
      navigator.navigate(Screen.Settings())
    }
    if(Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
      window.addShortcut(navigateToKitchenSink) {
        navigator.navigate(Screen.Kitchen)
      }
    }
    window.addShortcut(checkForUpdates) {
      // Runs in this class's scope, so the update check happens on IO.
      launch {
        applicationManager.checkForUpdates()
      }
    }
    window.addShortcut(quitApp) {
      launch {
        exitGracefully(statisticsManager)
      }
    }
  }

  /**
   * Picks the screen whose bounds contain the position, otherwise the first screen; any exception,
   * including having no screens, gives null bounds and zero insets.
   */
  private fun getDisplaySize(position: Point): Pair<Rectangle?, Insets> {
    return kotlin.runCatching {
      val gc = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices

      val screenConfig = gc.map { it.defaultConfiguration }
      Logger.info(STRINGS[44] + screenConfig.joinToString { it.bounds.toString() })

      val screen = screenConfig.firstOrNull {
        it.bounds.contains(position.x, position.y)
      } ?: screenConfig.first()

      val screenBounds: Rectangle? = screen.bounds

      val insets = Toolkit.getDefaultToolkit().getScreenInsets(screen) ?: Insets(0, 0, 0, 0)

      Logger.info(STRINGS[22] + screenBounds + STRINGS[41] + insets + STRINGS[45] + position)

      Pair(screenBounds, insets)
    }.getOrElse {
      Logger.warn(STRINGS[12] + it.message)
      Pair(null, Insets(0, 0, 0, 0))
    }
  }

  /**
   * Wraps the ComposeWindow, keeps the shortcut list and routes key events to it; a windowClosed
   * event clears both the list and the window reference.
   */
  class ComposeApplicationWindow(appWindow: ComposeWindow, private val focusListener: ToolboxWindowFocusListener?): ApplicationWindow {
    override val window: Frame? get() = _appWindow

    override val handle: Long get() {
      // Throws NullPointerException once dispose has cleared the window.
      return _appWindow!!.windowHandle
    }

    private var _appWindow: ComposeWindow? = appWindow

    init {
      appWindow.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(windowEvent: WindowEvent) {
          dispose()
        }

      })
    }

    private  val shortcuts = mutableListOf<Shortcut>()

    /**
     * Empty, so a key that no shortcut handles makes onKeyEvent return false.
     */
    override val defaultKeyAction: Map<KeyEventType, (KeyEvent) -> Boolean> = mutableMapOf(
    )

    fun dispose() {
      shortcuts.clear()
      _appWindow = null
    }

    fun onPreviewKeyEvent(key: KeyEvent): Boolean {
      when (key.type) {
        KeyEventType.KeyDown -> {
          // Only KeyDown events are handled; the first matching preview shortcut runs, so when two
          // match, the one added first wins.
          val shortcut = shortcuts.firstOrNull { it.hotkey.matches(key) && it.isOnPreviewEvent }
          if (shortcut != null) {
            shortcut.action()
            return true
          }
          return false
        }
      }

      return false
    }

    fun onKeyEvent(key: KeyEvent): Boolean {
      when (key.type) {
        KeyEventType.KeyDown -> {
          // Handles only shortcuts not marked for the preview pass, so one key press cannot
          // trigger the same shortcut in both passes.
          val shortcut = shortcuts.firstOrNull { it.hotkey.matches(key) && !it.isOnPreviewEvent }
          if (shortcut != null) {
            shortcut.action()
            return true
          }
          return defaultKeyAction[key.type]?.invoke(key) ?: false
        }

        else -> {
         return defaultKeyAction[key.type]?.invoke(key) ?: false
        }
      }
    }

    /**
     * Sets the focus listener's isEnabled to false while action runs and back to true afterwards
     * on the Swing thread, 200 ms later on Windows; with no listener the action simply runs.
     */
    override fun preventWindowFocusLoss(action: () -> Unit) {
      val focusListener = focusListener
      if(focusListener != null) {
        focusListener.isEnabled = false
        action()
        GlobalScope.launch(Dispatchers.Swing) {
          if(OS.isWindows) {
            delay(200L)
          }
          focusListener.isEnabled = true
        }
      } else {
        action()
      }
    }

    override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit): Shortcut {
      // The returned Shortcut is the handle that removeShortcut takes to unregister it.
      return Shortcut(hotkey, onPreviewEvent, action).also { shortcuts.add(it) }
    }

    override fun removeShortcut(shortcut: Shortcut) {
      shortcuts.remove(shortcut)
    }
  }

  companion object {
    /**
     * Seven entries each, matching the i % 7 cycle in decodeString.
     */
    private val STRING_KEYS = intArrayOf(24, 65, 27, 33, 15, 118, 69)
    private val HIDE_WINDOW_STRING_KEYS = intArrayOf(69, 73, 87, 88, 93, 36, 90)

    // Encoded string tables, decoded once when the class is loaded
    private val STRINGS: List<String> = ArrayList<String>(48).also {
      // The second call appends to the same list, so STRINGS indices run on across both tables.
      decodeTable("", 14, 15, STRING_KEYS, 0x45, it)
      decodeTable("", 15, 111, STRING_KEYS, 0x45, it)
    }

    private val HIDE_WINDOW_STRINGS: List<String> = ArrayList<String>(3).also {
      decodeTable("", 29, 97, HIDE_WINDOW_STRING_KEYS, 0x5a, it)
    }

    // Entries are length-prefixed: the first length is given, each following one is the char after the previous entry
    private fun decodeTable(blob: String, firstLength: Int, key: Int, pattern: IntArray, shortKey: Int, out: MutableList<String>) {
      // Starting at -1 lets the increment skip each length char: with firstLength 14 the first
      // entry covers chars 0 to 13, blob[14] gives the next length, and the next entry starts at
      // 15.
      var index = -1
      var length = firstLength
      while (true) {
        index++
        out.add(decodeString(key, blob.substring(index, index + length), pattern, shortKey))
        index += length
        if (index >= blob.length) {
          break
        }
        length = blob[index].code
      }
    }

    /**
     * Each char is XORed with key XOR pattern[i % 7], so char 8 uses pattern[1]; a one-char entry
     * is first XORed with shortKey as well. Results are interned.
     */
    private fun decodeString(key: Int, encoded: String, pattern: IntArray, shortKey: Int): String {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortKey).toChar()
      }
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor pattern[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
