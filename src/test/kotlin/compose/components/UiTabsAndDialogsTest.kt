/*
 * Compose UI tests for tab switching, a collapsible section and a dialog. In the tab test the
 * selection lives in remembered state, so each onSelect call recomposes the switch with the new
 * index.
 */
package compose.components

import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import compose.components.form.CollapsibleSection
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UiTabsAndDialogsTest {
    @Test
    fun tabSwitchShowsThePageOfTheTabChosenAndSkipsDisabledTabs() = runComposeUiTest {
        val chosen = mutableListOf<Int>()
        setContent {
            // TabSwitch only reports a choice through onSelect. The test stores the choice here so
            // that the shown page follows it.
            var selected by remember { mutableStateOf(0) }
            TabSwitch(
                listOf(
                    TabSwitchItemTitleImpl("First") { Text("page 1") },
                    TabSwitchItemTitleImpl("Second", enabled = false) { Text("page 2") },
                    TabSwitchItemTitleImpl("Third") { Text("page 3") },
                ),
                selectedIndex = selected,
                onSelect = { index, _ -> chosen += index; selected = index },
            )
        }
        onNodeWithText("page 1").assertExists()
        // Clicking the disabled Second tab must not call onSelect, so only index 2, from Third, is
        // recorded.
        onNodeWithText("Second").performClick()
        onNodeWithText("Third").performClick()
        onNodeWithText("page 3").assertExists()
        onNodeWithText("page 1").assertDoesNotExist()
        assertEquals(listOf(2), chosen)
    }

    @Test
    fun collapsibleSectionReportsOnlyItsOpenings() = runComposeUiTest {
        var openings = 0
        // The section starts collapsed. Three clicks open it, close it and open it again, so
        // onExpand counts 2 and a closing never counts.
        setContent { CollapsibleSection("Advanced", onExpand = { openings++ }) { Text("inside") } }
        onNodeWithText("inside").assertDoesNotExist()
        onNodeWithText("Advanced").performClick()
        onNodeWithText("inside").assertExists()
        onNodeWithText("Advanced").performClick()
        onNodeWithText("Advanced").performClick()
        assertEquals(2, openings)
    }

    @Test
    fun dialogButtonsRunTheirOwnAction() = runComposeUiTest {
        val calls = mutableListOf<String>()
        setContent {
            // Keep is clicked first and Remove second. The recorded order cancel, ok shows that
            // each button ran only its own action.
            Dialog("Remove?", "It goes for good.", { calls += "ok" }, buttonText = "Remove", onCancelText = "Keep", onCancel = { calls += "cancel" })
        }
        onNodeWithText("It goes for good.").assertExists()
        onNodeWithText("Keep").performClick()
        onNodeWithText("Remove").performClick()
        assertEquals(listOf("cancel", "ok"), calls)
    }
}
