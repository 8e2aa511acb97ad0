/*
 * Compose UI tests for the form and layout components. Each test renders a component under
 * runComposeUiTest, finds nodes by text or by content description, clicks them, and then checks
 * the callbacks or which nodes exist.
 */
package compose.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import compose.components.form.BooleanPreference
import compose.components.form.PathInput
import compose.components.layout.AccordionSwitch
import compose.components.layout.ItemMenu
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem
import components.layout.View
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import jewel.DropdownItem
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UiComponentsTest {
    @Test
    fun disabledLinkIgnoresClicks() = runComposeUiTest {
        var clicks = 0
        setContent {
            Column {
                Link("on", { clicks++ })
                // The disabled link adds 10, so any click reaching it would move the total away
                // from 1.
                Link("off", { clicks += 10 }, disabled = true)
            }
        }
        onNodeWithText("on").performClick()
        onNodeWithText("off").performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun toggleGroupReportsOnlyANewChoice() = runComposeUiTest {
        val chosen = mutableListOf<String>()
        setContent {
            // The group starts with a selected, so clicking A reports nothing and only b is
            // recorded.
            ToggleButtonGroup("a", listOf(ToggleButtonItem("a", "A"), ToggleButtonItem("b", "B"))) { chosen += it }
        }
        onNodeWithText("A").performClick()
        onNodeWithText("B").performClick()
        assertEquals(listOf("b"), chosen)
    }

    @Test
    fun booleanPreferenceTogglesFromItsLabel() = runComposeUiTest {
        var value: Boolean? = null
        // The hint is shown alongside the label, and clicking the label itself turns false into
        // true.
        setContent { BooleanPreference("autostart", false, { value = it }, hint = "at login") }
        onNodeWithText("at login").assertExists()
        onNodeWithText("autostart").performClick()
        assertEquals(true, value)
    }

    @Test
    fun pathInputFlagsRelativePaths() = runComposeUiTest {
        // A relative path shows the error message, and the hint must not appear alongside it.
        setContent { PathInput("relative/dir", {}, label = "dir", hint = "where", errorMsg = "absolute only") }
        onNodeWithText("absolute only").assertExists()
        onNodeWithText("where").assertDoesNotExist()
    }

    @Test
    fun itemMenuGivesTheValueOfTheEntryChosen() = runComposeUiTest {
        var chosen: String? = null
        setContent {
            // Choosing Remove must give its value, remove, rather than its label. The delimiter
            // sits between the two entries.
            ItemMenu("menu", listOf(DropdownItem("Open", "open"), DropdownItem.Delimiter, DropdownItem("Remove", "remove"))) {
                chosen = it
            }
        }
        // The menu is opened through its content description rather than through text.
        onNodeWithContentDescriptionClick("menu")
        onNodeWithText("Remove").performClick()
        assertEquals("remove", chosen)
    }

    @Test
    fun connectedGroupAndFooterShowOnlyWhenAsked() = runComposeUiTest {
        setContent {
            // With showFooter false and hasConnectedServices false, the footer and the connected
            // block must not render, while the page content still does.
            View(showFooter = false, footer = { Text("footer") }) {
                AccordionSwitch(hasConnectedServices = false) { Text("connected") }
                Text("page")
            }
        }
        onNodeWithText("page").assertExists()
        onNodeWithText("connected").assertDoesNotExist()
        onNodeWithText("footer").assertDoesNotExist()
    }

    /**
     * Finds the node whose content description is the given text and clicks it.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.onNodeWithContentDescriptionClick(description: String) {
        onNode(androidx.compose.ui.test.hasContentDescription(description)).performClick()
    }
}
