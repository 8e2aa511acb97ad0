package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Provides access to Storage values.
 */

interface StorageManager {
  // Stores a new freshness period for the tool only when the current one can be upgraded to the target
  fun setToolFreshness(applicationType: String, launchDate: Instant?, targetFreshness: Freshness) {
    this.storage.value.getFreshnessPeriodFor(applicationType, launchDate)?.takeIf {
      it.canBeUpgradedTo(targetFreshness)
    }?.let {
      storage.update { current -> current.copy(toolFreshness = current.toolFreshness.toMutableMap().apply {
        this[applicationType] = FreshnessPeriod(targetFreshness, FreshnessPeriod.today().plus(targetFreshness.days.toLong(), ChronoUnit.DAYS))
      }) }
    }
  }
  val storage: MutableStateFlow<Storage>

  // Marks the services step of the informational onboarding as done, or as still to show
  fun setSuppressOnboarding(suppress: Boolean)
}
