/*
 * Builds the self-settings page: an account card, app and appearance cards, tools and proxy
 * sections, leftover directory cleanup, an internal section when enabled, and links. Settings,
 * update status and accounts are collected from manager flows, so the page recomposes when any of
 * them emits. A form field passed in is highlighted, and its id also lets the proxy section start
 * expanded. In the floating variant the highlight is switched off after three seconds, while the
 * field id is kept.
 */
package compose.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import compose.components.form.FormFields
import compose.components.form.HighlightedFormField
import compose.views.settings.SettingsLinksContent
import compose.views.settings.components.AccountCardContent
import compose.views.settings.components.AnonymousCardContent
import compose.views.settings.components.AppCard
import compose.views.settings.components.AppearanceBehaviorSection
import compose.views.settings.components.InternalSection
import compose.views.settings.components.ProxySection
import compose.views.settings.components.ToolsSection
import components.layout.View
import kotlinx.coroutines.delay

@Composable
fun SelfSettings(formFieldsToFocus: FormFields? = null, floating: Boolean = false) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val jba = LocalAccountManager.current.jba
    val settings by LocalSettingsManager.current.settings.collectAsState()
    val updates by LocalUpdateManager.current.status.collectAsState()
    val activeAccount by jba.activeAccount.collectAsState()
    val accounts by jba.accounts.collectAsState()
    // remember is keyed on formFieldsToFocus, so passing a different field replaces the highlight
    // with a new one for that field; null means nothing is highlighted.
    var highlighted by remember(formFieldsToFocus) { mutableStateOf(formFieldsToFocus?.let { HighlightedFormField(it) }) }
    if (floating) {
        // Restarts when the focused field changes; after 3000 ms it keeps the id but sets enabled
        // = false, so checks on the id, such as the proxy section's initial expansion, still
        // match.
        LaunchedEffect(formFieldsToFocus) {
            delay(3000)
            highlighted = highlighted?.run { HighlightedFormField(id, enabled = false) }
        }
    }
    Page {
        View {
            HighlightedFormField(highlighted, FormFields.Account) {
                // The account card animates in and out with the active account, while the
                // anonymous card below appears at once when there is none.
                AnimatedVisibility(activeAccount != null) {
                    AccountCardContent(activeAccount, Modifier.fillMaxWidth(), i18n, jba, statisticsManager, accounts)
                }
                if (activeAccount == null) {
                    Row(Modifier.fillMaxWidth()) {
                        AnonymousCardContent(i18n, jba, statisticsManager)
                    }
                }
            }
            AppCard(updates)
            AppearanceBehaviorSection(updates)
            ToolsSection()
            HighlightedFormField(highlighted, FormFields.Proxy) {
                ProxySection(highlighted)
            }
            LeftoverIDEDirectoriesSection()
            if (settings.internal.enabled) {
                InternalSection()
            }
            // SettingsLinksContent returns a composable function, which the trailing () invokes in
            // place.
            SettingsLinksContent(i18n, statisticsManager)()
        }
    }
}
