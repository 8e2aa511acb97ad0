/*
 * Declares the technical onboarding steps; the enum has no constants.
 */
package com.jetbrains.toolbox.manager

enum class TechnicalOnboardingSteps
