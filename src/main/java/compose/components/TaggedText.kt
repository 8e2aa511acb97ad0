/*
 * Turns text with brace tags into clickable, hoverable rich text. parseTaggedText splits the
 * string into plain runs, link tags and inline slots. TaggedText rebuilds an annotated string from
 * those parts on each composition and marks every tag span with its id. It uses the latest text
 * layout to map pointer positions back to tag ids for hover and to URL annotations for taps.
 */
package compose.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.em
import jewel.ExternalLinkIcon
import unnamed.LINK_HOVER_COLOR

internal sealed class TaggedPart {
    class Plain(val text: String) : TaggedPart()
    class Tagged(val tag: Tag) : TaggedPart()
    class Inline(val id: String, val content: String) : TaggedPart()
}

/**
 * Matches {name} or {name:content}. The content runs up to the first closing brace, so it cannot
 * itself contain one.
 */
private val TAG_PATTERN = Regex("""\{(\w+)(?::([^}]*))?}""")

private const val URL_TAG = "url"
private const val EXTERNAL_URL_TAG = "ext"
private const val TAG_ID_ANNOTATION = "tagId"

/**
 * Link tags get the ids 0, 1, 2 and so on, in order. Unrecognized matches are skipped without
 * moving last, so their raw text ends up in the next plain run. With no inline ids, "See
 * {url:docs} and {x}" gives Plain "See ", a link with id 0 and content docs, and Plain " and {x}".
 */
internal fun parseTaggedText(text: String, inlineIds: Set<String>, resolverNames: Set<String>): List<TaggedPart> {
    val parts = mutableListOf<TaggedPart>()
    var last = 0
    var counter = 0
    for (match in TAG_PATTERN.findAll(text)) {
        val name = match.groupValues[1]
        val content = match.groups[2]?.value
        val part = when {
            // url and ext are checked first, so a resolver registered under either name never
            // receives these tags.
            content != null && (name == URL_TAG || name == EXTERNAL_URL_TAG) ->
                TaggedPart.Tagged(LinkTag("${counter++}", content, external = name == EXTERNAL_URL_TAG))
            content == null && name in inlineIds -> TaggedPart.Inline(name, name)
            content != null && name in resolverNames -> TaggedPart.Inline(name, content)
            else -> continue
        }
        if (match.range.first > last) parts += TaggedPart.Plain(text.substring(last, match.range.first))
        parts += part
        last = match.range.last + 1
    }
    if (last < text.length) parts += TaggedPart.Plain(text.substring(last))
    return parts
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, @Composable () -> Unit> = emptyMap(),
    onChange: ((String) -> Unit)? = null,
    stringResolver: Map<String, @Composable (String) -> Unit> = emptyMap(),
) {
    val uriHandler = LocalUriHandler.current
    // Parsing is redone only when the text or the sets of inline and resolver names change.
    val parts = remember(text, inlineContent.keys, stringResolver.keys) {
        parseTaggedText(text, inlineContent.keys, stringResolver.keys)
    }
    var hoveredTag by remember { mutableStateOf<String?>(null) }
    // Holds the latest result from onTextLayout; until the first layout, annotationAt returns
    // null.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }

    val builder = AnnotatedString.Builder()
    val inlineMap = mutableMapOf<String, InlineTextContent>()
    val iconPlaceholder = Placeholder(1.4.em, 1.em, PlaceholderVerticalAlign.Center)
    // Both external-link icons are registered under the ids LinkTag exposes, one tinted secondary
    // and one tinted with the hover color.
    inlineMap[LinkTag.EXTERNAL_LINK_CONTENT_ID] = InlineTextContent(iconPlaceholder) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.secondary) { ExternalLinkIcon() }
    }
    inlineMap[LinkTag.EXTERNAL_LINK_HOVERED_CONTENT_ID] = InlineTextContent(iconPlaceholder) {
        CompositionLocalProvider(LocalContentColor provides LINK_HOVER_COLOR.current) { ExternalLinkIcon() }
    }
    parts.forEachIndexed { index, part ->
        when (part) {
            is TaggedPart.Plain -> builder.append(part.text)
            is TaggedPart.Tagged -> {
                // The id annotation wraps whatever annotate appends, which is how a pointer
                // position is mapped back to this tag. The tag is told it is active while it is
                // the hovered one.
                builder.pushStringAnnotation(TAG_ID_ANNOTATION, part.tag.id)
                part.tag.annotate(builder, hoveredTag == part.tag.id)
                builder.pop()
            }
            is TaggedPart.Inline -> {
                val inline = inlineContent[part.id]
                val resolver = stringResolver[part.id]
                // The part index keeps keys unique, so a name used at index 1 and again at index 3
                // gets separate entries 1:name and 3:name.
                val key = "$index:${part.id}"
                inlineMap[key] = if (inline != null) {
                    InlineTextContent(iconPlaceholder) { inline() }
                } else {
                    // Resolved text reserves 0.6em per character, so 10 characters of content get
                    // a 6em by 1.2em slot. If no resolver exists, the slot draws nothing.
                    InlineTextContent(
                        Placeholder((part.content.length * 0.6).em, 1.2.em, PlaceholderVerticalAlign.Center)
                    ) { resolver?.invoke(part.content) }
                }
                builder.appendInlineContent(key, part.content)
            }
        }
    }
    val annotated = builder.toAnnotatedString()

    fun annotationAt(tag: String, position: androidx.compose.ui.geometry.Offset): String? {
        val offset = layout?.getOffsetForPosition(position) ?: return null
        return annotated.getStringAnnotations(tag, offset, offset).firstOrNull()?.item
    }

    Text(
        annotated,
        modifier
            .pointerInput(annotated) {
                detectTapGestures { position ->
                    val url = annotationAt(LinkTag.URL_ANNOTATION_TAG, position) ?: return@detectTapGestures
                    // Taps outside a URL annotation are ignored. When onChange is given, it
                    // receives the URL instead of the URL being opened.
                    if (onChange != null) onChange(url) else uriHandler.openUri(url)
                }
            }
            .onPointerEvent(PointerEventType.Move) { hoveredTag = annotationAt(TAG_ID_ANNOTATION, it.changes.first().position) }
            .onPointerEvent(PointerEventType.Exit) { hoveredTag = null },
        inlineContent = inlineMap,
        onTextLayout = { layout = it },
    )
}
