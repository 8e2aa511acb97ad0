package com.jetbrains.toolbox.manager

/**
 * Steps of the informational onboarding; [id] is what the storage keeps of a processed step.
 */
enum class InformationalOnboardingSteps(val id: Int) {
    Services(0)
}
