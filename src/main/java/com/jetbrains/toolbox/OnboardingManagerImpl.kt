/*
 * Exposes onboarding progress from the persisted storage state as read-only flows and writes
 * changes back through storage updates. Every public flow is mapped from one eager StateFlow over
 * storage, so each starts with the current value and follows storage while the scope lives. The
 * set of unprocessed informational steps lives only in memory. Registering a step adds it only
 * when storage does not already mark it processed. Saving a processed step records its id and
 * drops it from that set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import com.jetbrains.toolbox.manager.Onboarding
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class OnboardingManagerImpl(private val storageManager: StorageManager, private val scope: CoroutineScope) : OnboardingManager {
    private val onboarding: StateFlow<Onboarding> = storageManager.storage
        .map { it.onboarding }
        .stateIn(scope, SharingStarted.Eagerly, storageManager.storage.value.onboarding)

    private val unprocessed = MutableStateFlow<Set<InformationalOnboardingSteps>>(emptySet())

    /**
     * Seeding with read(onboarding.value) under eager sharing makes each derived value readable at
     * once, before the scope's collector has run.
     */
    private fun <T> derived(read: (Onboarding) -> T): StateFlow<T> = onboarding
        .map(read)
        .stateIn(scope, SharingStarted.Eagerly, read(onboarding.value))

    override val currentTechnicalStep: StateFlow<Int> = derived { it.currentTechnicalStep }

    override val processedInformationalSteps: StateFlow<List<Int>> = derived { it.processedInformationalSteps }

    override val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>> = unprocessed.asStateFlow()

    override val technicalOnboardingFinished: StateFlow<Boolean> = derived { it.isTechnicalOnboardingFinished }

    override val informationalOnboardingFinished: StateFlow<Boolean> = derived { it.isInformationalOnboardingFinished }

    override fun saveCurrentTechnicalStep(stepIndex: Int) {
        storageManager.storage.update { it.copy(onboarding = it.onboarding.copy(currentTechnicalStep = stepIndex)) }
    }

    override fun saveProcessedInformationalStep(step: InformationalOnboardingSteps) {
        storageManager.storage.update {
            val processed = it.onboarding.processedInformationalSteps
            // Returning the state unchanged means a step id is never stored twice.
            if (step.id in processed) it
            else it.copy(onboarding = it.onboarding.copy(processedInformationalSteps = processed + step.id))
        }
        unprocessed.update { it - step }
    }

    override fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps) {
        // Checks the eager snapshot, so a step saved earlier never re-enters the pending set.
        if (step.id !in onboarding.value.processedInformationalSteps) unprocessed.update { it + step }
    }

    override fun reset() {
        // The in-memory set is cleared as well, so nothing registered before the reset stays
        // pending.
        storageManager.storage.update { it.copy(onboarding = Onboarding.Empty) }
        unprocessed.value = emptySet()
    }
}
