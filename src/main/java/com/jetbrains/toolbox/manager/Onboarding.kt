/*
 * Serializable record of onboarding progress: a technical step index checked against the step
 * count, and processed informational step ids whose count decides completion.
 */
package com.jetbrains.toolbox.manager

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    val currentTechnicalStep: Int = TechnicalOnboardingSteps.values().size,
    val processedInformationalSteps: List<Int> = InformationalOnboardingSteps.values()
        .filterNot {
            it == InformationalOnboardingSteps.Services
        }
        .map { it.id }
) {

    // Any index at or past the step count counts as finished, so 0 means the first step is
    // pending.
    val isTechnicalOnboardingFinished: Boolean
        get() = currentTechnicalStep >= TechnicalOnboardingSteps.values().size

    val isInformationalOnboardingFinished: Boolean
        get() = processedInformationalSteps.size == InformationalOnboardingSteps.values().size

    companion object {

        /**
         * Fresh state that starts technical onboarding at step 0, with only the Services
         * informational step marked processed.
         */
        val Empty = Onboarding(
            currentTechnicalStep = 0,
            processedInformationalSteps = listOf(InformationalOnboardingSteps.Services.id)
        )
    }

}
