package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface OnboardingManager {

  /**
   * Save onboarding progress in the technical onboarding.
   *
   * @param stepIndex the new current technical onboarding step
   */
  fun saveCurrentTechnicalStep(stepIndex: Int)

  val currentTechnicalStep: StateFlow<Int>

  /**
   * Save that the specified informational onboarding step was processed.
   */
  fun saveProcessedInformationalStep(step: InformationalOnboardingSteps)

  val processedInformationalSteps: StateFlow<List<Int>>

  /**
   * Register the informational onboarding steps that should be processed by the user.
   */
  fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps)

  val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>>

  /**
   * Delete stored onboarding progress and start from beginning.
   */
  fun reset()

  val technicalOnboardingFinished: StateFlow<Boolean>

  val informationalOnboardingFinished: StateFlow<Boolean>
}
