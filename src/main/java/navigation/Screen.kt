/*
 * Lists the screens the navigator can show as a sealed hierarchy. Each screen has an id that the
 * navigator compares to decide whether a move is a no-op. The allowNavigation flag lets a screen
 * refuse to be left without force, and the optional title is used for back labels. The companion
 * also keeps a mutable counter with a getter and a setter.
 */
package navigation

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import compose.components.form.FormFields

sealed class Screen(val id: String, val allowNavigation: Boolean = true, val title: String? = null) {
    object Main : Screen("Main")

    object Onboarding : Screen("Onboarding")

    object EndUserAgreement : Screen("EndUserAgreement")

    object Kitchen : Screen("Kitchen")

    /**
     * Every Settings instance shares one id, so navigating to Settings while a Settings screen is
     * on top does nothing, even with a different focus target or floating flag.
     */
    data class Settings(val formFieldsToFocus: FormFields? = null, val floating: Boolean = false) : Screen("Settings")

    /**
     * A modal action blocks back and further navigation unless they are forced.
     */
    data class ModalAction(val content: String) : Screen("ModalAction", allowNavigation = false)

    data class ServiceOverview(val serviceId: String) : Screen("ServiceOverview:$serviceId")

    /**
     * The id includes both the application and the channel, so settings for another channel of the
     * same tool count as a new screen.
     */
    data class InstalledToolSettings(val idAndChannel: ApplicationIdAndChannel, val installedViaLink: Boolean) :
        Screen("InstalledToolSettings:${idAndChannel.applicationId}:${idAndChannel.channelId}")

    /**
     * ToolVersions is the only screen here that sets a title, which back labels can show.
     */
    data class ToolVersions(val applicationType: String, val name: String) :
        Screen("ToolVersions:$applicationType", title = name)

    data class WhatsNewInInstalledTool(
        val feedItem: ApplicationManagerModelRemoteFeedItem,
        val idAndChannel: ApplicationIdAndChannel,
        val isDetected: Boolean,
        val installedViaLink: Boolean
    ) : Screen("WhatsNewInInstalledTool:${idAndChannel.applicationId}:${idAndChannel.channelId}:${feedItem.build}")

    data class WhatsNewInTool(val feedItem: ApplicationManagerModelRemoteFeedItem) :
        Screen("WhatsNewInTool:${feedItem.applicationType}:${feedItem.build}")

    /**
     * Every WhatsNewInApp shares one id, whatever the update.
     */
    data class WhatsNewInApp(val update: UpdateInfo) : Screen("WhatsNewInApp")

    data class AvailableToolOverview(val applicationType: String) : Screen("AvailableToolOverview:$applicationType")

    companion object {
        // A plain static field with no synchronisation, so all callers must agree on which thread
        // uses it.
        private var flowCounterValue: Int = 0

        @JvmStatic
        fun flowCounter(): Int = flowCounterValue

        @JvmStatic
        fun setFlowCounter(value: Int) {
            flowCounterValue = value
        }
    }
}
