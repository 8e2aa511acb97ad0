package compose.components

import androidx.compose.material.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UiTaggedTextTest {
    @Test
    fun clickingALinkHandsItsAddressToOnChange() = runComposeUiTest {
        var changed: String? = null
        setContent { TaggedText("{url:https://a.test|docs}", onChange = { changed = it }) }
        onNodeWithText("docs").performClick()
        assertEquals("https://a.test", changed)
    }
}
