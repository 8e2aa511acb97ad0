package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import com.jetbrains.toolbox.manager.Onboarding
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

@Serializable
/**
 * A storage for internal, application-related data that can be serialized.
 */
public data class Storage(
    /**
     * The version for which compatibility issues were found.
     */
    val compatibilityIssuesVersion: String? = null,

    /**
     * Determines whether tools available in the feed should be displayed.
     */
    val displayAvailableTools: Boolean = true,

    /**
     * Determines whether manually installed tools should be displayed.
     */
    val displayManuallyInstalledTools: Boolean = true,

    /**
     * Determines whether automatically installed tools should be displayed.
     */
    val displayAutomaticallyInstalledTools: Boolean = true,

    /**
     * Determines whether online tools should be displayed.
     */
    val displayOnlineTools: Boolean = true,

    /**
     * The first run date of Toolbox App.
     */
    val firstRunDate: String? = null,

    /**
     * The tab currently selected.
     */
    val selectedMainPageTab: Tab = Tab.Tools,

    /**
     * The hashes of the license agreements which were accepted by the user.
     */
    val acceptedLicenseAgreementHashes: List<String> = emptyList(),

    /**
     * The version which started last time.
     */
    val lastStartedVersion: String = Build.version,

    /**
     * The last version for which "What's New" page was last shown.
     */
    val lastShownWhatsNewVersion: String? = null,

    /**
     * A map where the key is an application type and the value is its [FreshnessPeriod].
     */
    val toolFreshness: Map<String, FreshnessPeriod> = emptyMap(),

    /**
     * Whether "Datalore" service is connected.
     */
    val dataloreConnected: Boolean = false,

    /**
     * The timestamp until which the Update Preview feed is skipped. By default, it is `0`.
     */
    val skipUpdatePreviewFeedUntil: Long = 0L,

    /**
     * The time of the last check for updates, in milliseconds; `0` until the next check.
     */
    val lastUpdateCheckTime: Long = 0L,

    /**
     * Whether the service name has been added to the account tokens (false by default).
     */
    val addedServiceNameToAccountTokens: Boolean = false,

    /**
     * Records for onboarding.
     */
    val onboarding: Onboarding = Onboarding(),

    /**
     * Represents a configuration map that controls whether project lists should be displayed.
     * The keys are strings that identify specific project lists, and the values are booleans
     * indicating whether the corresponding project list should be rendered.
     */
    val displayProjectLists: Map<String, Boolean> = emptyMap(),

    /**
     * What opens a connected service instance when it is clicked.
     */
    val principalLauncher: Launcher = Launcher.Browser,
) {
    /**
     * Whether the services onboarding is done (see [com.jetbrains.toolbox.manager.StorageManager.setSuppressOnboarding]).
     */
    val suppressOnboarding: Boolean
        get() = InformationalOnboardingSteps.Services.id in onboarding.processedInformationalSteps

    /**
     * Retrieves the [FreshnessPeriod] for the given [applicationType].
     *
     * If a period has been explicitly set for the type, it is returned.
     * Otherwise, a default period is created based on [launchDate] and [Freshness.Unseen].
     *
     * @param applicationType The type of the application or entity to look up.
     * @param launchDate Optional fallback date to calculate the default [FreshnessPeriod] if none is set.
     * @return The [FreshnessPeriod] for the given [applicationType], or `null` if no period exists and [launchDate] is not provided.
     */
    public fun getFreshnessPeriodFor(applicationType: String, launchDate: Instant? = null): FreshnessPeriod? =
        toolFreshness[applicationType]
            ?: launchDate?.let {
                FreshnessPeriod(Freshness.Unseen, it.plus(Freshness.Unseen.days.toLong(), ChronoUnit.DAYS))
            }
}
