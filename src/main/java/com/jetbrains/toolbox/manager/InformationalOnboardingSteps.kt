/*
 * Lists the informational onboarding steps, each with a numeric id.
 */
package com.jetbrains.toolbox.manager

enum class InformationalOnboardingSteps(val id: Int) {
    Services(0)
}
