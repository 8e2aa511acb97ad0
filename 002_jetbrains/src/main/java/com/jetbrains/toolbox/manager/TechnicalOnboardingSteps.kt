package com.jetbrains.toolbox.manager

/**
 * Steps of the technical onboarding; the storage keeps the index of the current one.
 */
enum class TechnicalOnboardingSteps
