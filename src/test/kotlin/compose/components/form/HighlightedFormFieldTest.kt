/*
 * Checks that HighlightedFormField highlights and scrolls to only the field the page was opened
 * for. The fields sit in a 200 dp scrolling column below a 1000 dp spacer, so a field is displayed
 * only once something scrolls to it. Colours are compared by sampling one pixel of each captured
 * field.
 */
package compose.components.form

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

@OptIn(ExperimentalTestApi::class)
class HighlightedFormFieldTest {
    /**
     * Samples pixel (10, 10) of the node's captured image, which lies inside each 50 dp box.
     */
    private fun ComposeUiTest.colorOf(tag: String) = onNodeWithTag(tag).captureToImage().toPixelMap()[10, 10]

    @Test
    fun `the field the settings page is opened for is highlighted and scrolled into view, the other is not`() =
        runComposeUiTest {
            // what Screen.Settings(formFieldsToFocus = FormFields.Proxy) gives the page
            val highlighted = HighlightedFormField(FormFields.Proxy)
            setContent {
                Column(Modifier.size(200.dp).verticalScroll(rememberScrollState())) {
                    // The spacer pushes the fields well past the 200 dp viewport, so
                    // assertIsDisplayed on proxy passes only after proxy has been scrolled into
                    // view.
                    Spacer(Modifier.height(1000.dp))
                    Box(Modifier.size(50.dp).testTag("plain"))
                    HighlightedFormField(highlighted, FormFields.Account) { Box(Modifier.size(50.dp).testTag("account")) }
                    HighlightedFormField(highlighted, FormFields.Proxy) { Box(Modifier.size(50.dp).testTag("proxy")) }
                }
            }
            onNodeWithTag("proxy").assertIsDisplayed()
            // The plain box has no wrapper and gives the unhighlighted colour. Proxy must differ
            // from it, and account must match it.
            val plain = colorOf("plain")
            assertNotEquals(plain, colorOf("proxy"))
            assertEquals(plain, colorOf("account"))
        }
}
