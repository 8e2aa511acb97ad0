/*
 * Compose UI tests for the Select, Button, Input and RadioButtonGroup widgets. Each is checked by
 * clicking text nodes and looking at the values its callback receives.
 */
package jewel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UiJewelWidgetsTest {
    @Test
    fun selectReportsOnlyAChangeOfChoice() = runComposeUiTest {
        val changes = mutableListOf<Int>()
        setContent {
            // The selection starts at 1, so the select first shows the label one.
            var selected by remember { mutableStateOf(1) }
            Select(listOf(DropdownItem("one", 1), DropdownItem("two", 2)), selected, {
                changes += it
                selected = it
            })
        }
        onNodeWithText("one").performClick()
        onNodeWithText("two").performClick()
        onNodeWithText("two").performClick()
        // two is picked a second time from the opened list, through the last node with that text.
        // The expected list holds 2 only once, so choosing the current value again reports
        // nothing.
        onAllNodesWithText("two").onLast().performClick()
        assertEquals(listOf(2), changes)
    }

    @Test
    fun disabledButtonIgnoresClicks() = runComposeUiTest {
        var clicks = 0
        // With enabled false the node must be reported as not enabled, and the click must leave
        // the counter at 0.
        setContent { Button("go", { clicks++ }, enabled = false) }
        onNodeWithText("go").assertIsNotEnabled().performClick()
        assertEquals(0, clicks)
    }

    @Test
    fun inputShowsTheErrorInsteadOfTheMessage() = runComposeUiTest {
        // The error lives in snapshot state outside setContent, so setting it recomposes the
        // input. The hint shows while the error is null, and the error replaces it once set.
        var error by mutableStateOf<String?>(null)
        setContent { Input(text = "x", onTextChange = {}, errorText = error, defaultMessage = "hint") }
        onNodeWithText("hint").assertExists()
        error = "wrong"
        onNodeWithText("wrong").assertExists()
        onNodeWithText("hint").assertDoesNotExist()
    }

    @Test
    fun radioGroupSelectsTheValueOfTheItemClicked() = runComposeUiTest {
        var selected: String? = null
        setContent {
            // The second item also has a description. Clicking its label B must select its value
            // b.
            RadioButtonGroup(listOf(RadioItem("A", "a"), RadioItem("B", "b", "about b")), selected) { selected = it }
        }
        onNodeWithText("B").performClick()
        assertEquals("b", selected)
    }
}
