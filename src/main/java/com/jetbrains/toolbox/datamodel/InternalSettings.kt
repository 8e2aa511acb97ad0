/*
 * Defines a serializable settings record whose keys are snake_case, either renamed through
 * SerialName or taken directly from the Kotlin property name. Time values are stored as plain Long
 * milliseconds, with defaults computed from java.time.Duration.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Duration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the input takes the default shown, because kotlinx.serialization treats
 * properties with defaults as optional. For example, reuse_window_timeout_ms becomes 30 days
 * (2,592,000,000 ms), and statistics_period becomes 3,600,000 ms.
 */
@Serializable
data class InternalSettings(

    var enabled: Boolean = false,
    var debug_extension_id: Map<String, String> = emptyMap(),

    @SerialName("build_for_installed")
    var showInstalledBuild: Boolean = false,

    @SerialName("build_for_manually_installed")
    var showManuallyInstalledBuild: Boolean = false,

    var jetbrains_account: InternalJetBrainsAccountSettings? = null,

    var space_account: SpaceAccountSettings? = null,

    @SerialName("graphics_api")
    var graphicsApi: GraphicsApi = GraphicsApi.Default,

    @SerialName("intellij_notifications")
    var intelliJNotifications: Boolean? = null,

    @SerialName("reuse_window_timeout_ms")
    val reuseWindowTimeoutMillis: Long = Duration.ofDays(30).toMillis(),

    @SerialName("leftover_grace_duration")
    val leftoverGracePeriodDuration: Long = Duration.ofDays(30).toMillis(),

    @SerialName("statistics_period")
    val statisticsPeriod: Long = Duration.ofHours(1).toMillis(),

    @SerialName("kitchen_sink")
    val allowKitchenSink: Boolean = false,

    @SerialName("use_staging")
    val useStaging: Boolean = false,

    @SerialName("download_cache_ttl_ms")
    val downloadCacheTTL: Long = Duration.ofDays(3).toMillis()
)
