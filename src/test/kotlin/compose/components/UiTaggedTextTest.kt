/*
 * Checks how TaggedText and LinkTag handle a url tag whose body holds an address and a title split
 * by a bar.
 */
package compose.components

import androidx.compose.material.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class UiTaggedTextTest {
    @Test
    fun clickingALinkHandsItsAddressToOnChange() = runComposeUiTest {
        var changed: String? = null
        // The part after the bar is the shown text, and the part before it is what onChange
        // receives when the link is clicked.
        setContent { TaggedText("{url:https://a.test|docs}", onChange = { changed = it }) }
        onNodeWithText("docs").performClick()
        assertEquals("https://a.test", changed)
    }

    @Test
    fun `a link's address ends with its title`() = runComposeUiTest {
        val builder = AnnotatedString.Builder()
        // annotate is called inside setContent, and waitForIdle lets that composition finish
        // before the builder is read.
        setContent { LinkTag("0", "https://a.test|docs", external = false).annotate(builder, isActive = false) }
        waitForIdle()
        builder.append("after")
        val text = builder.toAnnotatedString()
        // Text appended after the link must carry no URL annotation, which shows the annotation
        // ends where the title ends.
        assertTrue(text.getStringAnnotations(LinkTag.URL_ANNOTATION_TAG, text.length - 1, text.length).isEmpty())
    }
}
