/*
 * Declares one Compose composition local per toolbox service, and each takes a matching
 * Local...Default object as its defaultFactory. Reading .current where no CompositionLocalProvider
 * above supplies a value calls that object's invoke, which throws IllegalStateException, so every
 * local a composable reads must be provided higher in the tree. Because these use
 * compositionLocalOf, reads are tracked, and changing a provided value recomposes only the
 * readers.
 */
@file:JvmName("MainKt")

package com.jetbrains.toolbox.demo

import androidx.compose.runtime.compositionLocalOf

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager

import compose.ApplicationWindow

import org.xnap.commons.i18n.I18n

/**
 * An ApplicationWindow read with no enclosing provider falls through to
 * LocalApplicationWindowDefault and throws.
 */
val LocalApplicationWindow = compositionLocalOf<ApplicationWindow>(defaultFactory = LocalApplicationWindowDefault)

/**
 * Passing each Default object here initializes it, so its errorMessage is built when these
 * top-level properties initialize, not on first read.
 */
val LocalApplicationManager = compositionLocalOf<ApplicationManager>(defaultFactory = LocalApplicationManagerDefault)

val LocalProjectsManager = compositionLocalOf<ProjectsManager>(defaultFactory = LocalProjectsManagerDefault)

val LocalAccountManager = compositionLocalOf<AccountManager>(defaultFactory = LocalAccountManagerDefault)

val LocalOsIntegration = compositionLocalOf<OSIntegrationManager>(defaultFactory = LocalOsIntegrationDefault)

val LocalSettingsManager = compositionLocalOf<SettingsManager>(defaultFactory = LocalSettingsManagerDefault)

val LocalStorageManager = compositionLocalOf<StorageManager>(defaultFactory = LocalStorageManagerDefault)

var intTable: IntArray? = null

val LocalUpdateManager = compositionLocalOf<UpdateManager>(defaultFactory = LocalUpdateManagerDefault)

val LocalDiskUsage = compositionLocalOf<ApplicationDiskUsage>(defaultFactory = LocalDiskUsageDefault)

val LocalFeedjetManager = compositionLocalOf<FeedjetManager>(defaultFactory = LocalFeedjetManagerDefault)

val LocalThemeManager = compositionLocalOf<ThemeManager>(defaultFactory = LocalThemeManagerDefault)

/**
 * Typed to the xnap I18n class rather than a toolbox interface, but it has the same throwing
 * fallback.
 */
val LocalI18n = compositionLocalOf<I18n>(defaultFactory = LocalI18nDefault)

val LocalSnackbarManager = compositionLocalOf<SnackbarManager>(defaultFactory = LocalSnackbarManagerDefault)

val LocalExternalResourceLoader = compositionLocalOf<ExternalResourceLoader>(defaultFactory = LocalExternalResourceLoaderDefault)

val LocalStatisticsManager = compositionLocalOf<StatisticsManager>(defaultFactory = LocalStatisticsManagerDefault)

val LocalEnterpriseConfigManager = compositionLocalOf<EnterpriseConfigManager>(defaultFactory = LocalEnterpriseConfigManagerDefault)

/**
 * The value type is EnterpriseInvitationManager, while the local and its default use the shorter
 * Invite name.
 */
val LocalEnterpriseInviteManager = compositionLocalOf<EnterpriseInvitationManager>(defaultFactory = LocalEnterpriseInviteManagerDefault)

val LocalServiceManager = compositionLocalOf<ServiceManager>(defaultFactory = LocalServiceManagerDefault)

val LocalEndUserAgreementManager = compositionLocalOf<EndUserAgreementManager>(defaultFactory = LocalEndUserAgreementManagerDefault)

/**
 * Like every local above, it needs a provider before any composable reads it.
 */
val LocalOnboardingManager = compositionLocalOf<OnboardingManager>(defaultFactory = LocalOnboardingManagerDefault)
