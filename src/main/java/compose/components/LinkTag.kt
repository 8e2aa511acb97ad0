/*
 * Renders a link tag into an AnnotatedString by marking the text with a url annotation, colouring
 * it by active state and, for external links, adding an inline icon placeholder after a no-break
 * space.
 */
package compose.components

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import unnamed.LINK_HOVER_COLOR

internal class LinkTag(
    override val id: String,
    override val content: String,
    val external: Boolean,
) : Tag {

    override val name: TagName
        get() = TagName.Url

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isActive: Boolean) {
        // Content is "url|title"; with no '|', as in "a.com", the url also serves as the title.
        val urlAndTitle = content.split('|')
        val url = urlAndTitle[0]
        val title = urlAndTitle.getOrElse(1) { url }

        builder.pushStringAnnotation(URL_ANNOTATION_TAG, url)

        val color = if (isActive) LINK_HOVER_COLOR.current else MaterialTheme.colors.secondary
        builder.pushStyle(SpanStyle(color = color))
        builder.append(title)

        if (external) {
            builder.append('\u00A0') // NO-BREAK SPACE
            builder.appendInlineContent(
                id = if (isActive) EXTERNAL_LINK_HOVERED_CONTENT_ID else EXTERNAL_LINK_CONTENT_ID,
            )
        }

        // Pops the style, then the annotation, so both cover the title and any icon.
        builder.pop()
        builder.pop()
    }

    companion object {
        const val URL_ANNOTATION_TAG = "url"

        const val EXTERNAL_LINK_CONTENT_ID = "external_link"
        const val EXTERNAL_LINK_HOVERED_CONTENT_ID = "external_link_hovered"
    }
}
