package compose.navigation

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.StateFlow
import navigation.Screen

/**
 * Moves the window between its pages: a stack of screens whose top is [current], and the tab of the main page.
 */
interface Navigator {
    val current: StateFlow<Screen>

    val previousScreen: StateFlow<Screen?>

    val mainPageTab: Tab

    fun navigate(screen: Screen, force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    fun back(force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    fun changeTab(tab: Tab)

    /** Goes one page back; false when the main page is already shown, so that there is nothing to go back to. */
    fun pop(): Boolean
}
