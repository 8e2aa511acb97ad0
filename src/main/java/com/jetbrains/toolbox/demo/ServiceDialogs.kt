/*
 * Shows three confirmation dialogs driven by signals: accepting a license before an install, a
 * proposed feedjet install and an enterprise organization invitation. Each dialog keeps its
 * pending request in remembered state, which a DisposableSignalSubscription callback sets. It
 * draws nothing while that state is null and clears it before acting or on cancel. licenseText
 * builds the license dialog's text from the agreement's JSON.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import compose.components.Dialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import org.xnap.commons.i18n.I18n
import unnamed.DisposableSignalSubscription

@Composable
fun LicenseAgreementDialog(applicationManager: ApplicationManager, i18n: I18n) {
    var request by remember { mutableStateOf<ToolAndItem?>(null) }
    // The signal callback only stores the request; the recomposition that follows shows the
    // dialog.
    DisposableSignalSubscription { applicationManager.askToAcceptLicenseAgreement { request = it } }
    val pending = request ?: return
    // If the item has no license agreement, no dialog is drawn and the request stays pending.
    val agreement = pending.item.licenseAgreement ?: return
    Dialog(
        title = pending.tool.feedItem.name,
        description = licenseText(agreement),
        onAction = {
            request = null
            applicationManager.launch {
                // Acceptance is recorded before the install in the same coroutine, so the install
                // starts only if accepting does not throw.
                applicationManager.acceptLicenseAgreement(agreement)
                applicationManager.installApplication(pending.item.applicationType, pending.item.build)
            }
        },
        buttonText = i18n.tr("Accept"),
        onCancelText = i18n.tr("Cancel"),
        onCancel = { request = null },
    )
}

@Composable
fun FeedjetInstallDialog(feedjetManager: FeedjetManager, i18n: I18n) {
    var proposal by remember { mutableStateOf<RemoteFeedItem?>(null) }
    DisposableSignalSubscription { feedjetManager.getProposeInstallItem().invoke { proposal = it } }
    val item = proposal ?: return
    // Accepting launches the install in GlobalScope, so it keeps running even after this dialog
    // leaves composition.
    Dialog(
        title = i18n.tr("Install {0}?", item.presentableFullNameAndVersion),
        description = item.presentableDescription,
        onAction = {
            proposal = null
            GlobalScope.launch { feedjetManager.installFeedjet(item) }
        },
        buttonText = i18n.tr("Install"),
        onCancelText = i18n.tr("Cancel"),
        onCancel = { proposal = null },
    )
}

/**
 * Keeps only the string primitives among the top-level values and joins them with blank lines,
 * dropping objects, arrays, numbers and booleans. For example, {"a":"x","b":1,"c":"y"} gives x and
 * y separated by an empty line.
 */
internal fun licenseText(agreement: LicenseAgreement): String =
    agreement.content.values.filterIsInstance<JsonPrimitive>().filter { it.isString }.joinToString("\n\n") { it.content }

@Composable
fun EnterpriseInvitationDialog(
    inviteManager: EnterpriseInvitationManager,
    configManager: EnterpriseConfigManager,
    i18n: I18n
) {
    var suggestion by remember { mutableStateOf<ToolboxEnterpriseMachineConfigSuggestion?>(null) }
    DisposableSignalSubscription { inviteManager.candidateUserConfig { suggestion = it } }
    val pending = suggestion ?: return
    // The description puts the company name and the server URL on separate lines.
    Dialog(
        title = i18n.tr("Join the organization"),
        description = pending.config.companyName + "\n" + pending.config.tbeServerUrl,
        onAction = {
            suggestion = null
            configManager.launch { configManager.acceptConfigFromLink(pending) }
        },
        buttonText = i18n.tr("Join"),
        onCancelText = i18n.tr("Cancel"),
        onCancel = { suggestion = null },
    )
}
