/*
 * Draws the menu's more icon and, unless onboarding is suppressed, a first-IDE-installed callout
 * after it.
 */
package compose.components

import androidx.compose.runtime.Composable

class InstalledToolMenuIcon(private val suppressOnboarding: Boolean) {

    @Composable
    operator fun invoke(contentDescription: String) {
        MoreIcon(contentDescription)
        if (suppressOnboarding) {
            return
        }
        FirstIDEInstalledCallout()
    }
}
