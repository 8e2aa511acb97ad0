/*
 * Maps each navigation screen to the view that draws it. Screens that need a tool first look it up
 * in the application model. Installed-tool settings search the local, auto and manual entries by
 * application and channel, while the versions and overview screens search the remote entries by
 * application type. When the lookup fails, GoneBack navigates back instead of drawing a page.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.jetbrains.toolbox.ModelJson
import compose.ApplicationWindow
import compose.views.EndUserAgreement
import compose.views.KitchenSink
import compose.views.ModalAction
import compose.views.Onboarding
import compose.views.Page
import compose.views.SelfSettings
import compose.views.ServiceOverview
import compose.views.WhatsNewInApp
import compose.views.WhatsNewInTool
import compose.views.tools.available.Overview
import compose.views.tools.installed.OtherVersions
import compose.views.tools.installed.Settings
import compose.views.tools.installed.WhatsNew
import navigation.Screen
import org.xnap.commons.i18n.I18n
import views.Main

@Composable
fun ScreenContent(
    screen: Screen,
    toolboxWindow: ToolboxWindow,
    appWindow: ApplicationWindow,
    applicationModel: ModelJson,
    i18n: I18n
) {
    when (screen) {
        Screen.Main -> Main(applicationModel, appWindow)
        Screen.Onboarding -> Onboarding()
        Screen.EndUserAgreement -> EndUserAgreement()
        Screen.Kitchen -> KitchenSink()
        is Screen.Settings -> SelfSettings(screen.formFieldsToFocus, screen.floating)
        is Screen.ModalAction -> ModalAction(screen.content)
        is Screen.ServiceOverview -> ServiceOverview(screen.serviceId)
        is Screen.WhatsNewInInstalledTool -> Page {
            WhatsNew(screen.feedItem, screen.idAndChannel, screen.isDetected, screen.installedViaLink)
        }
        is Screen.WhatsNewInTool -> WhatsNewInTool(screen.feedItem)
        is Screen.WhatsNewInApp -> WhatsNewInApp(screen.update)
        is Screen.InstalledToolSettings -> {
            val entry = findLocalEntry(applicationModel, screen)
            // Page wraps the found entry's view; without an entry, nothing is drawn and the window
            // navigates back.
            if (entry != null) Page { Settings(entry) } else GoneBack(toolboxWindow, screen)
        }
        is Screen.ToolVersions -> {
            // The first remote entry with a matching application type is used, whatever its
            // channel.
            val entry = applicationModel.remote.find { it.feedItem.applicationType == screen.applicationType }
            if (entry != null) Page { OtherVersions(entry) } else GoneBack(toolboxWindow, screen)
        }
        is Screen.AvailableToolOverview -> {
            val entry = applicationModel.remote.find { it.feedItem.applicationType == screen.applicationType }
            if (entry != null) Page { Overview(entry) } else GoneBack(toolboxWindow, screen)
        }
    }
}

/**
 * Searches local, then auto, then manual, so an earlier list wins on duplicates; both the
 * application ID and the channel must match.
 */
internal fun findLocalEntry(model: ModelJson, screen: Screen.InstalledToolSettings) =
    (model.local + model.auto + model.manual).find {
        it.feedItem.applicationType == screen.idAndChannel.applicationId && it.channelId == screen.idAndChannel.channelId
    }

@Composable
private fun GoneBack(toolboxWindow: ToolboxWindow, screen: Screen) {
    // Keyed on screen, so the back navigation runs once per screen shown here rather than on every
    // recomposition.
    LaunchedEffect(screen) {
        toolboxWindow.navigator.back(true)
    }
}
