/*
 * Shows the technical onboarding one step at a time with a Continue button, and leaves it once the
 * manager reports it finished. The step index and the finished flag are read as Compose state from
 * the onboarding manager. Continue asks the manager to save the next index. When the finished flag
 * turns true, an effect navigates onward and picks the next screen by whether the agreement was
 * accepted.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.manager.TechnicalOnboardingSteps
import jewel.Button
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen

@Composable
fun Onboarding() {
    val manager = LocalOnboardingManager.current
    val eua = LocalEndUserAgreementManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val step by manager.currentTechnicalStep.collectAsState()
    val finished by manager.technicalOnboardingFinished.collectAsState()
    // Keyed on finished, so the effect reruns only when the flag flips, and it does nothing while
    // the flag is false.
    LaunchedEffect(finished) {
        if (finished) navigator.navigate(nextAfterOnboarding(eua.accepted), force = true)
    }
    val steps = TechnicalOnboardingSteps.values()
    Column(
        Modifier.fillMaxSize().padding(2.unit),
        verticalArrangement = Arrangement.spacedBy(2.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // getOrNull hides the name when the index runs past the enum; with 3 steps, index 3 shows
        // no name.
        steps.getOrNull(step)?.let { Text(it.name) }
        // Shows a 1-based counter capped at the total, so index 3 of 3 steps reads 3 / 3, not 4 /
        // 3.
        Text("${(step + 1).coerceAtMost(steps.size)} / ${steps.size}")
        // Only asks the manager to save step + 1; this view never sets the finished flag itself.
        Button(i18n.tr("Continue"), { manager.saveCurrentTechnicalStep(step + 1) }, primary = true)
    }
}

/**
 * An accepted agreement goes straight to Main; otherwise the agreement screen comes first.
 */
internal fun nextAfterOnboarding(agreementAccepted: Boolean): Screen =
    if (agreementAccepted) Screen.Main else Screen.EndUserAgreement
