/*
 * Renders the proxy settings as a collapsible section. It holds a type picker and, depending on
 * the shown type, a link to the system settings, an automatic-config block, host and port fields,
 * and authentication fields. The shown type is derived from the stored proxy settings. Picking a
 * type writes both type and enabled back through an atomic update of the settings flow, and the
 * collected state carries the change back into the view. Expanding the section is logged through
 * sectionExpandLogger, which the tools section uses too.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.FormFields
import compose.components.form.HighlightedFormField
import jewel.DropdownItem
import jewel.Select
import kotlinx.coroutines.flow.update

@Composable
fun ProxySection(highlighted: HighlightedFormField?) {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current
    // Kept as State rather than unwrapped, so the child content builders receive it and read the
    // latest value themselves.
    val settings = settingsManager.settings.collectAsState()
    // a proxy turned off keeps its type but is shown as none
    val type = settings.value.proxy.let { if (it.enabled) it.type else ProxyType.DISABLED }

    // Starts expanded when the page was asked to focus the proxy field, even after the highlight
    // is disabled, because only the id is compared.
    CollapsibleSection(
        i18n.tr("Proxy"),
        onExpand = sectionExpandLogger(statisticsManager, FusEnums.SelfSettingsSection.PROXY),
        initiallyExpanded = highlighted?.id == FormFields.Proxy,
    ) {
        Field(control = {
            val items = ProxyType.values().map {
                // Types without a case here, such as HTTP and SOCKS, are labelled by their enum
                // name.
                val label = when (it) {
                    ProxyType.DISABLED -> i18n.tr("No proxy")
                    ProxyType.SYSTEM -> i18n.tr("System proxy settings")
                    ProxyType.AUTOMATIC -> i18n.tr("Automatic proxy configuration")
                    else -> it.name
                }
                DropdownItem(label, it)
            }
            // every type but DISABLED turns the proxy on
            Select(items, type, { chosen ->
                settingsManager.settings.update {
                    // For example, choosing SYSTEM stores type SYSTEM with enabled true, while
                    // choosing DISABLED stores enabled false, so the next read shows DISABLED.
                    it.copy(proxy = it.proxy.copy(type = chosen, enabled = chosen != ProxyType.DISABLED))
                }
            })
        })
        // Each block below animates on its own condition; HTTP and SOCKS share the host-and-port
        // block.
        AnimatedVisibility(type == ProxyType.SYSTEM) {
            Field { Link(i18n.tr("System proxy settings"), osIntegration::openSystemProxySettings, external = true) }
        }
        AnimatedVisibility(type == ProxyType.AUTOMATIC) {
            // The content helper returns a function, which is applied to the current
            // AnimatedVisibilityScope through (this).
            ProxySectionVisibilityContent(i18n, settings, settingsManager)(this)
        }
        AnimatedVisibility(type == ProxyType.HTTP || type == ProxyType.SOCKS) {
            ProxySectionHostPortContent(i18n, settings, settingsManager)(this)
        }
        // Authentication is offered for every type except DISABLED.
        AnimatedVisibility(type != ProxyType.DISABLED) {
            // The stored password is read when this block enters composition and then kept in
            // remembered state that is handed to the auth content.
            val savedPassword = remember { mutableStateOf(settingsManager.proxyPassword) }
            Field(control = { ProxyAuthContent(i18n, settings, settingsManager, savedPassword)(this) }) {
                ProxyLabelContent(i18n)(this)
            }
        }
    }
}

/**
 * Builds an onExpand callback that logs a section-expand event on the self-settings counter, with
 * the given section and whichever generator the section passes in.
 */
internal fun sectionExpandLogger(
    statisticsManager: StatisticsManager,
    section: FusEnums.SelfSettingsSection,
): (FusEnums.UIGenerator) -> Unit = { uiGenerator ->
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.EXPAND_SECTION
        generator = uiGenerator
        // this.section is needed because the parameter named section shadows the event's property.
        this.section = section
    }
}
