/*
 * Waits for initial detection of local applications, collects local items whose application type
 * matches a stored string, and uninstalls them. It then connects a service with a fresh
 * DataloreServiceConfig. If no item matches, it returns early and never connects. Failures in
 * either step are only logged.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import org.tinylog.kotlin.Logger

@Deprecated("Remove in 1.25")
suspend fun migrateDatalore(
    serviceManager: ServiceManager,
    applicationManager: ApplicationManager,
    localApplications: LocalApplications,
    snackbarManager: SnackbarManager,
    uiGlobalState: UIGlobalState
) {
    val util = ServiceImpl.XmlUtilExa()
    // Scanning begins only after detection completes, so localItems reflects the finished
    // detection.
    localApplications.awaitInitialDetection()

    val localDataloreAppsToUninstall = ArrayList<LocalFeedItem>()
    for (item in localApplications.localItems.value) {
        if (item.applicationType != decodedStrings[2]) continue
        localDataloreAppsToUninstall.add(item)
        if (util) break
    }

    if (localDataloreAppsToUninstall.isEmpty()) {
        Logger.info(decodedStrings[7])
        return
    }

    Logger.info(decodedStrings[0] + localDataloreAppsToUninstall.joinToString())

    try {
        // One throwing uninstall ends this loop, so later items are skipped, but the connect step
        // below still runs.
        localDataloreAppsToUninstall.forEach {
            applicationManager.uninstallApplication(it.applicationType,  it.channelId)
        }
    }
    catch (ex: Throwable) {
        Logger.error(ex, decodedStrings[1] + ex.message)
    }
    Logger.info(decodedStrings[5])
    try {
            serviceManager.connect(decodedStrings[3], DataloreServiceConfig())
    }
    catch (ex: Throwable) {
        Logger.error(ex, decodedStrings[6])
    }
}
/**
 * Loaded once from a resource split on NUL; callers index by position, so resource order must
 * match the indices used.
 */
internal val decodedStrings: Array<String> =
    ServiceImpl::class.java.getResource("/com/jetbrains/toolbox/services/DataloreKt.strings")!!
        .readText().split("\u0000").toTypedArray()
