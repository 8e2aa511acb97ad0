package compose.components

import androidx.compose.material.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

@OptIn(ExperimentalTestApi::class)
class UiTaggedTextTest {
    @Test
    fun tagsAreSplitOutAndUnknownOnesStayText() {
        val parts = parseTaggedText("See {url:https://a.test|docs}{icon} {other} {name:Bob}", setOf("icon"), setOf("name"))
        val link = assertIs<TaggedPart.Tagged>(parts[1]).tag
        assertEquals(TagName.Url, link.name)
        assertEquals("https://a.test|docs", link.content)
        assertEquals("icon", assertIs<TaggedPart.Inline>(parts[2]).id)
        assertEquals(" {other} ", assertIs<TaggedPart.Plain>(parts[3]).text)
        assertEquals("Bob", assertIs<TaggedPart.Inline>(parts[4]).content)
        assertEquals(5, parts.size)
    }

    @Test
    fun clickingALinkHandsItsAddressToOnChange() = runComposeUiTest {
        var changed: String? = null
        setContent { TaggedText("{url:https://a.test|docs}", onChange = { changed = it }) }
        onNodeWithText("docs").performClick()
        assertEquals("https://a.test", changed)
    }
}
