/*
 * Shows the service connections screen: connected Space and Datalore instances, each with a
 * dropdown menu, and a collapsible section of services that have no instance yet, along with the
 * connect and disconnect dialogs. All visible text and menu ids come from string tables, indexed
 * by position, that an XOR routine builds either when the file loads or lazily on first use.
 * ServicesList reads the managers from composition locals, collects storage, instance and project
 * state, and hands callbacks down to the item composables. Those items report user actions back
 * through the callbacks, which ServicesList turns into statistics reports, dialog state changes or
 * coroutine launches.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon

import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.ServiceInfo
import org.xnap.commons.i18n.I18n
import compose.navigation.Navigator
import compose.components.decorations.SecondaryText
import com.jetbrains.toolbox.Launcher
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.run
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalProjectsManager
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.i18n.tra

import components.layout.ScrollableColumn

import compose.components.layout.AccordionSwitch
import compose.components.layout.CollapsibleColumn
import compose.components.layout.ItemMenu
import compose.components.layout.ItemTitle
import compose.components.layout.LargeItem
import compose.components.layout.getTitleIconContent
import compose.jewel.cursor

import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.unit
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink
import jewel.icons.icon.Space

import kotlinx.coroutines.launch

import navigation.LocalNavigator
import navigation.Screen

// Turns a lone character into its real value before the table decoding runs.
private fun toXorBuffer(s: String, mask: Int): CharArray {
    // toCharArray returns a new array, so decodeString can overwrite it in place without touching
    // the source string.
    val chars = s.toCharArray()
    // Only one-character chunks get this extra XOR with the table mask; longer chunks go to
    // decodeString unchanged.
    if (chars.size < 2) chars[0] = (chars[0].code xor mask).toChar()
    return chars
}

// XORs every character with the seed and a key that depends on its position.
private inline fun decodeString(seed: Int, xorBuffer: CharArray, key: (Int) -> Int): String {
    // The key is called with i % 7, so it only ever sees 0 to 6; each table's when maps 0 to 5
    // explicitly and uses else for 6. Example with the first strings segment: seed 52 and i = 8
    // give key(1) = 34, so the character is XORed with 52 xor 34 = 22.
    for (i in xorBuffer.indices) {
        xorBuffer[i] = (xorBuffer[i].code xor (seed xor key(i % 7))).toChar()
    }
    // intern returns the pooled canonical instance, so equal decoded entries share one String
    // object.
    return String(xorBuffer).intern()
}

// Each segment holds length-prefixed chunks; the first chunk length is given, the later ones are read from the data.
private fun decodeTable(
    size: Int,
    mask: Int,
    vararg segments: Triple<String, Int, Int>,
    key: (Int) -> Int
): Array<String> {
    // The caller's size must equal the total chunk count over all segments: extra chunks overflow
    // the array and throw, and missing ones leave null slots behind the non-null cast.
    val table = arrayOfNulls<String>(size)
    // index carries on across segments, so the second segment's entries come right after the first
    // segment's in the table.
    var index = 0
    for ((data, firstLength, seed) in segments) {
        var length = firstLength
        // Starting at -1 makes the first offset++ land on 0; for every later chunk the same
        // increment steps over the length character. Trace: with firstLength 3 and data of length
        // 6, the first chunk is [0,3). Then the length comes from data[3], say 2, so the next
        // chunk is [4,6), and offset 6 ends the loop.
        var offset = -1
        while (true) {
            offset++
            table[index++] = decodeString(seed, toXorBuffer(data.substring(offset, offset + length), mask), key)
            offset += length
            // The loop stops only when offset reaches the end, so the last chunk must finish
            // exactly at the end of the data.
            if (offset >= data.length) break
            // Each later chunk length is the code of the single character before it, so a chunk
            // can be at most 65535 characters.
            length = data[offset].code
        }
    }
    // arrayOfNulls gives Array<String?>, which is the same String[] at runtime, so the cast
    // succeeds; it is correct only if every slot was filled.
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * Decoded eagerly when the file's class is initialised: 34 entries from two segments with seeds 52
 * and 102 and mask 0x27. The lambda is the position key that decodeString reads.
 */
private val strings: Array<String> = decodeTable(34, 0x27, Triple("", 16, 52), Triple("", 37, 102)) {
    when (it) {
        0 -> 20
        1 -> 34
        2 -> 116
        3 -> 16
        4 -> 123
        5 -> 46
        else -> 39
    }
}

/**
 * Built once and shared by every Space item title as its inline icon content.
 */
private val titleSpaceIconContent: Map<String, InlineTextContent> =
    getTitleIconContent { Icon(JewelIcon.Space, null) }

/**
 * Decoded on first access by whichever composable reads it first. Kotlin's default lazy is
 * synchronized, so concurrent first reads decode only once.
 */
private val servicesListContentStrings: Array<String> by lazy {
    decodeTable(14, 0x7b, Triple("", 49, 113), Triple("", 8, 113)) {
        when (it) {
            0 -> 123
            1 -> 39
            2 -> 26
            3 -> 83
            4 -> 98
            5 -> 117
            else -> 123
        }
    }
}

/**
 * Two entries: ConnectedDataloreItem passes entry 0 to tra as the template and entry 1 as the key
 * paired with the service name.
 */
private val dataloreIconStrings: Array<String> by lazy {
    decodeTable(2, 0x74, Triple("", 16, 74)) {
        when (it) {
            0 -> 27
            1 -> 110
            2 -> 89
            3 -> 126
            4 -> 6
            5 -> 117
            else -> 116
        }
    }
}

/**
 * Four entries: ConnectedSpaceItem builds the title icon description from entries 3, 2 and 0.
 */
private val spaceTitleStrings: Array<String> by lazy {
    decodeTable(4, 0x30, Triple("", 5, 124), Triple("", 7, 1)) {
        when (it) {
            0 -> 62
            1 -> 58
            2 -> 114
            3 -> 32
            4 -> 110
            5 -> 71
            else -> 48
        }
    }
}

/**
 * Eight entries, of which this file reads only 4 and 5, for the Space logo description.
 */
private val spaceIconStrings: Array<String> by lazy {
    decodeTable(8, 0x44, Triple("", 74, 24), Triple("", 24, 107)) {
        when (it) {
            0 -> 68
            1 -> 91
            2 -> 121
            3 -> 49
            4 -> 115
            5 -> 20
            else -> 68
        }
    }
}

/**
 * Three entries; only entry 2 is read here, as the link label in ConnectedServiceMenu.
 */
private val serviceMenuLinkStrings: Array<String> by lazy {
    decodeTable(3, 0x1e, Triple("", 15, 62)) {
        when (it) {
            0 -> 21
            1 -> 80
            2 -> 114
            3 -> 16
            4 -> 101
            5 -> 87
            else -> 30
        }
    }
}

/**
 * Three entries; only entry 2 is read here, as the disconnect label in ConnectedServiceMenu.
 */
private val serviceMenuDisconnectStrings: Array<String> by lazy {
    decodeTable(3, 0x47, Triple("", 15, 65)) {
        when (it) {
            0 -> 30
            1 -> 28
            2 -> 102
            3 -> 87
            4 -> 38
            5 -> 10
            else -> 71
        }
    }
}

/**
 * Four entries; entries 1 to 3 are compared with the trigger that ConnectedServiceMenu receives
 * from ItemMenu.
 */
private val serviceMenuActionStrings: Array<String> by lazy {
    decodeTable(4, 0x3e, Triple("", 2, 84), Triple("", 7, 49)) {
        when (it) {
            0 -> 57
            1 -> 49
            2 -> 109
            3 -> 53
            4 -> 46
            5 -> 82
            else -> 62
        }
    }
}

/**
 * Three entries; only entry 2's sibling at index 1 is read here, as the link label in
 * ConnectedSpaceMenu.
 */
private val spaceMenuLinkStrings: Array<String> by lazy {
    decodeTable(3, 0x46, Triple("", 15, 16)) {
        when (it) {
            0 -> 126
            1 -> 8
            2 -> 2
            3 -> 19
            4 -> 66
            5 -> 18
            else -> 70
        }
    }
}

/**
 * Three entries; only entry 2 is read here, as the disconnect label in ConnectedSpaceMenu.
 */
private val spaceMenuDisconnectStrings: Array<String> by lazy {
    decodeTable(3, 0x23, Triple("", 15, 114)) {
        when (it) {
            0 -> 67
            1 -> 44
            2 -> 27
            3 -> 41
            4 -> 108
            5 -> 76
            else -> 35
        }
    }
}

/**
 * Seven entries; entries 1 to 6 are matched against the ConnectedSpaceMenu trigger, and entry 0 is
 * not read in this file.
 */
private val spaceMenuActionStrings: Array<String> by lazy {
    decodeTable(7, 0x53, Triple("", 2, 29), Triple("", 8, 99)) {
        when (it) {
            0 -> 77
            1 -> 4
            2 -> 97
            3 -> 65
            4 -> 89
            5 -> 1
            else -> 83
        }
    }
}

@Composable
private fun NoServicesMessage() {
    // The bottom padding of DefaultTabHeight moves the vertically centred message up by that
    // amount.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = DefaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val i18n = LocalI18n.current
        // The message key is passed through i18n.tr, so the user sees the translation for the
        // current locale.
        val message = i18n.tr(strings[17])
        Text(message, style = MaterialTheme.typography.subtitle1)
    }
}

@Composable
fun ServicesList(filter: String = "", onBrowseSpaceProjectsRequest: (String) -> Unit = {}) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val projectsManager = LocalProjectsManager.current
    val osIntegrationManager = LocalOsIntegration.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val localScope = rememberCoroutineScope()
    // Unlike the two dialog states below, the expanded flag uses remember, so it resets to true if
    // the state is restored.
    var expandedState by remember { mutableStateOf(true) }
    // Holds the instance waiting for disconnect confirmation; null means no disconnect dialog is
    // shown.
    var disconnectServiceDialogState by rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    var connectServiceDialogState by rememberSaveable { mutableStateOf(false) }

    val storage by storageManager.storage.collectAsState()
    val serviceInstances by serviceManager.serviceInstances.collectAsState()
    // This depends on all instances, not the filtered ones, so the connected group still appears
    // when the filter hides every instance.
    val displayConnectedGroup = serviceInstances.isNotEmpty()
    val provider = LocalAccountManager.current.space
    val connectedServices = serviceInstances.filter { it.matches(filter) }
    // A service counts as available only if no instance has that same service object as its
    // parent, compared by identity. A service whose instance is hidden by the filter is therefore
    // still not offered.
    val availableServices = serviceManager.services.filter { newService ->
        serviceInstances.none { it.parent === newService }
    }

    // Example: when the filter matches no instance and every service already has an instance, only
    // the message is shown. The early return skips the project collection and all dialogs.
    if (connectedServices.isEmpty() && availableServices.isEmpty()) {
        NoServicesMessage()
        return
    }

    val projects by projectsManager.state.collectAsState()
    val spaceInstances = connectedServices.filterIsInstance<SpaceServiceInstance>()
    // Maps each Space domain to whether any Space-type project has a first VCS entry whose
    // provider domain equals that domain. A project with no VCS entries never matches.
    val spaceProjectsAvailabilityByInstanceDomain =
        spaceInstances.associate { instance ->
            instance.domain to projects.any { entry ->
                entry.project.type == ProjectType.Space &&
                        entry.project.vcsInfo.firstOrNull()?.repoProvider?.domain == instance.domain
            }
        }

    ScrollableColumn(Modifier.fillMaxSize()) {
        AccordionSwitch(hasConnectedServices = displayConnectedGroup) {
            // Instances of any type other than the two checked here produce no item.
            connectedServices.forEach { instance ->
                when (instance) {
                    is SpaceServiceInstance -> ConnectedSpaceItem(
                        instance = instance,
                        projectsAvailable = spaceProjectsAvailabilityByInstanceDomain[instance.domain] ?: false,
                        principalLauncher = storage.principalLauncher,
                        suppressOnboarding = storage.suppressOnboarding,
                        onRunRequest = { connector, uiGenerator ->
                            localScope.launch {
                                // Launched in the composition's scope, so the run is cancelled if
                                // ServicesList leaves the composition before it finishes.
                                osIntegrationManager.run(instance, connector, uiGenerator)
                            }
                        },
                        onInstallAppRequest = {
                            localScope.launch {
                                // The install-app and add-another-instance callbacks behave the
                                // same way: report a connect click, then open the sign-in dialog.
                                statisticsManager.reportConnectClicked(instance.parent.fusId)
                                connectServiceDialogState = true
                            }
                        },
                        onAddAnotherInstanceRequest = {
                            localScope.launch {
                                statisticsManager.reportConnectClicked(instance.parent.fusId)
                                connectServiceDialogState = true
                            }
                        },
                        onDisconnectRequest = {
                            statisticsManager.reportDisconnectRequestClicked(instance.parent.fusId)
                            disconnectServiceDialogState = instance
                        },
                        onBrowseProjectsRequest = { fromOnboarding ->
                            if (fromOnboarding) {
                                statisticsManager.reportOnboardingFeedback(true)
                                storageManager.setSuppressOnboarding(true)
                            }
                            onBrowseSpaceProjectsRequest(instance.domain)
                        }
                    )

                    is DataloreServiceInstance -> ConnectedDataloreItem(
                        instance = instance,
                        onRunRequest = { connector, uiGenerator ->
                            localScope.launch {
                                osIntegrationManager.run(instance, connector, uiGenerator)
                            }
                        },
                        onDisconnectRequest = {
                            statisticsManager.reportDisconnectRequestClicked(instance.parent.fusId)
                            disconnectServiceDialogState = instance
                        }
                    )
                }
            }
        }
        if (availableServices.isNotEmpty()) {
            // The section title is a translated entry; the header click flips expandedState.
            val title = i18n.tr(servicesListContentStrings[4])
            CollapsibleColumn(title, { expandedState = !expandedState }, expanded = expandedState) {
                availableServices.forEach { service ->
                    AvailableServiceItem(
                        service = service,
                        navigator = navigator,
                        i18n = i18n,
                        osIntegrationManager = osIntegrationManager,
                        onConnectRequest = {
                            statisticsManager.reportConnectClicked(service.fusId)
                            if (service.requiresLogin) {
                                connectServiceDialogState = true
                            } else {
                                localScope.launch {
                                    serviceManager.createInstance(service)
                                }
                            }
                        }
                    )
                }
            }
        }
        // Both confirm and cancel close the dialog by setting the state back to null.
        disconnectServiceDialogState?.let { instance ->
            DisconnectServiceDialog(instance) { disconnectServiceDialogState = null }
        }

        // The three callbacks are passed by position: success, failure and cancel. Failure only
        // reports and leaves the dialog open. Success and cancel both close it, and cancel also
        // aborts the provider's pending login.
        if (connectServiceDialogState) SignInToSpaceDialog(
            {
                statisticsManager.reportConnectFinished(success = true)
                connectServiceDialogState = false
            },
            { cause: Throwable -> statisticsManager.reportConnectFinished(success = false, failureReason = cause) },
            {
                provider.cancelLogin()
                connectServiceDialogState = false
            }
        )
    }
}

@Composable
internal fun DisconnectServiceDialog(instance: ServiceInstance, onClose: () -> Unit) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val i18n = LocalI18n.current
    val disconnectDialogTitle = if (instance.parent.requiresLogin) {
        i18n.tra(servicesListContentStrings[0], servicesListContentStrings[10] to instance.name)
    } else {
        i18n.tra(servicesListContentStrings[3], servicesListContentStrings[13] to instance.name)
    }
    val disconnectDialogContent = if (instance.parent.requiresLogin) i18n.tr(
        servicesListContentStrings[12]
    ) else i18n.tr(servicesListContentStrings[2])
    val confirmText = if (instance.parent.requiresLogin) i18n.tr(
        servicesListContentStrings[6]
    ) else i18n.tr(servicesListContentStrings[1])
    val cancelText = i18n.tr(servicesListContentStrings[11])
    Dialog(
        disconnectDialogTitle,
        disconnectDialogContent,
        {
            // The order is report, then remove, then close, so the statistic is sent before the
            // instance disappears and the dialog state is cleared.
            statisticsManager.reportDisconnectConfirmClicked(instance.parent.fusId)
            serviceManager.removeInstance(instance)
            onClose()
        },
        Modifier,
        confirmText,
        cancelText,
        { onClose() }
    )
}

@Composable
fun AvailableServiceItem(
    service: Service<*>,
    navigator: Navigator,
    i18n: I18n,
    osIntegrationManager: OSIntegrationManager,
    onConnectRequest: () -> Unit,
) {
    val info = service.info.collectAsState().value
    // The info comes from a collected state, so name, icon and description recompose when it
    // changes. Without an icon URL, a name-based Avatar is drawn instead.
    LargeItem(
        { ItemTitle(info.name) },
        onClick = onConnectRequest,
        icon = { size ->
            val iconUrl = info.iconUrl
            if (iconUrl == null) Avatar(info.name, url = "", size = size)
            else ImageFromDataUrl(iconUrl, info.name, Modifier.size(size))
        },
        details = {
            SecondaryText(info.descriptionTranslated[i18n.locale.language] ?: info.description)
        },
    )
}

@Composable
private fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit
) {
    // The collected service info supplies the name and icon; the details line shows the instance's
    // domain name with a link icon.
    val serviceInfo = instance.parent.info.collectAsState().value
    val i18n = LocalI18n.current

    // Clicking the item always runs it in the browser with the mouse generator, whatever launcher
    // is saved in storage.
    LargeItem(
        { ItemTitle(serviceInfo.name) },
        onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
        icon = { size ->
            ImageFromDataUrl(
                serviceInfo.iconUrl.orEmpty(),
                i18n.tra(dataloreIconStrings[0], dataloreIconStrings[1] to serviceInfo.name),
                Modifier.size(size)
            )
        },
        actions = {
            ConnectedServiceMenu(serviceInfo, onRunRequest, onDisconnectRequest)
        },
        details = {
            TextWithLinkIcon(instance.domainName())
        }
    )
}

@Composable
private fun ConnectedSpaceItem(
    instance: SpaceServiceInstance,
    projectsAvailable: Boolean,
    principalLauncher: Launcher,
    suppressOnboarding: Boolean,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onInstallAppRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
    onBrowseProjectsRequest: (Boolean) -> Unit,
) {
    val i18n = LocalI18n.current
    // Unlike Datalore, a click on a Space item uses the principal launcher from storage.
    LargeItem(
        {
            ItemTitle(
                instance.name,
                showIcon = true,
                iconDescription = i18n.tra(spaceTitleStrings[3], spaceTitleStrings[2] to spaceTitleStrings[0]),
                inlineContent = titleSpaceIconContent
            )
        },
        onClick = { onRunRequest(principalLauncher, UIGenerator.MOUSE) },
        icon = { size ->
            val logoUrl = instance.logoUrl
            Box {
                // Without a logo, the Avatar is built from the instance name and instance URL.
                if (logoUrl == null) {
                    Avatar(instance.name, url = instance.instanceUrl, size = size)
                } else {
                    ImageFromDataUrl(
                        logoUrl,
                        i18n.tra(spaceIconStrings[4], spaceIconStrings[5] to instance.name),
                        Modifier.size(size)
                    )
                }
                // Inside the Box the callout is drawn over the icon until onboarding is
                // suppressed. It receives whether projects exist for this domain and whether the
                // principal launcher is the browser, and its action reports the request as coming
                // from onboarding.
                if (!suppressOnboarding) {
                    SpaceConnectedCallout(projectsAvailable, principalLauncher == Launcher.Browser) {
                        onBrowseProjectsRequest(true)
                    }
                }
            }
        },
        actions = {
            val serviceInfo = instance.parent.info.collectAsState().value
            ConnectedSpaceMenu(
                serviceInfo,
                onRunRequest,
                { onBrowseProjectsRequest(false) },
                onInstallAppRequest,
                onAddAnotherInstanceRequest,
                onDisconnectRequest
            )
        },
        details = {
            TextWithLinkIcon(instance.domain)
        }
    )
}

@Composable
private fun TextWithLinkIcon(text: String) {
    // Appends a table entry to the text and binds the inline content key taken from strings[15] to
    // an external-link icon; the hand cursor marks the text as clickable.
    TaggedText(
        text + strings[33],
        Modifier.cursor(PointerIcon.Hand),
        inlineContent = mapOf<String, @Composable () -> Unit>(
            strings[15] to { Icon(JewelIcon.ExternalLink, null, Modifier.size(2.unit)) }
        )
    )
}

@Composable
private fun ConnectedServiceMenu(
    info: ServiceInfo,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // The disconnect item sits after a delimiter and uses the onError colour; the others use
    // default styling.
    val items = listOf(
        DropdownItem(strings[25], content = {
            Text(i18n.tr(serviceMenuLinkStrings[2]))
            Spacer(Modifier.width(0.25.unit))
            Icon(JewelIcon.ExternalLink, null, Modifier.size(2.unit))
        }),
        DropdownItem(i18n.tr(strings[11]), strings[28]),
        DropdownItem.Delimiter,
        DropdownItem(strings[5], content = {
            Text(i18n.tr(serviceMenuDisconnectStrings[2]), color = MaterialTheme.colors.onError)
        })
    )
    // The menu's accessible title inserts the service name. The trigger from ItemMenu is compared
    // with decoded entries, and a trigger that matches none of them does nothing.
    ItemMenu(
        i18n.tra(strings[4], strings[24] to info.name),
        items,
        onClick = { trigger ->
            when (trigger) {
                serviceMenuActionStrings[3] -> navigator.navigate(Screen.ServiceOverview(info.id))
                serviceMenuActionStrings[2] -> onRunRequest(Launcher.Browser, UIGenerator.MOUSE)
                serviceMenuActionStrings[1] -> onDisconnectRequest()
            }
        }
    )
}

@Composable
private fun ConnectedSpaceMenu(
    info: ServiceInfo,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onBrowseProjectsRequest: () -> Unit,
    onInstallAppRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Follows the same pattern as ConnectedServiceMenu, with more items for Space-specific
    // actions.
    val items = listOf(
        DropdownItem(strings[26], content = {
            Text(i18n.tr(spaceMenuLinkStrings[1]))
            Spacer(Modifier.width(0.25.unit))
            Icon(JewelIcon.ExternalLink, null, Modifier.size(2.unit))
        }),
        DropdownItem(i18n.tr(strings[6]), strings[30]),
        DropdownItem(i18n.tra(strings[9], strings[21] to info.name), strings[27]),
        DropdownItem(i18n.tr(strings[10]), strings[22]),
        DropdownItem.Delimiter,
        DropdownItem(strings[3], content = {
            Text(i18n.tr(spaceMenuDisconnectStrings[2]), color = MaterialTheme.colors.onError)
        })
    )
    // There are six trigger branches here: browse projects, add another instance, overview, open
    // in browser, disconnect and install the app. Any other trigger is ignored.
    ItemMenu(
        i18n.tra(strings[8], strings[21] to info.name),
        items,
        onClick = { trigger ->
            when (trigger) {
                spaceMenuActionStrings[5] -> onBrowseProjectsRequest()
                spaceMenuActionStrings[4] -> onAddAnotherInstanceRequest()
                spaceMenuActionStrings[6] -> navigator.navigate(Screen.ServiceOverview(info.id))
                spaceMenuActionStrings[1] -> onRunRequest(Launcher.Browser, UIGenerator.MOUSE)
                spaceMenuActionStrings[2] -> onDisconnectRequest()
                spaceMenuActionStrings[3] -> onInstallAppRequest()
            }
        }
    )
}
