/*
 * Contract for screen navigation: observable current and previous screens, the main-page tab, and
 * calls to go to a screen, go back, switch tab and pop, where force defaults to false and the
 * generator to MOUSE.
 */
package compose.navigation

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.StateFlow
import navigation.Screen

interface Navigator {
    val current: StateFlow<Screen>

    val previousScreen: StateFlow<Screen?>

    val mainPageTab: Tab

    fun navigate(screen: Screen, force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    fun back(force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    fun changeTab(tab: Tab)

    fun pop(): Boolean
}
