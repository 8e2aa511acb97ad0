/*
 * Renders an HTML fragment as Compose UI. The fragment is parsed with Jsoup, and each matched link
 * element gets two attributes: a hover color and a running counter. The body's child nodes then go
 * to Container, which splits them into runs of block and inline nodes. Block elements map to
 * header, paragraph, list-item, image or nested container composables, while inline runs go to
 * Content. Content flattens its nodes into one AnnotatedString through processNodes and keeps
 * hover, pointer-icon and layout state that pointer handlers update by reading annotations at the
 * pointer offset. The string table is built once when the file loads and is indexed wherever tags,
 * attributes and inline ids are needed.
 */
package compose.jewel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalOsIntegration
import jewel.ExternalLinkIcon
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import unnamed.LINK_HOVER_COLOR

// encoded string table, entries are referenced by index
private val STRINGS: Array<String> = decodeStringTable()

/**
 * The default tag for getAnnotationAtOffset, and the tag Content's tap handler looks up before
 * opening the annotation's item as a URL.
 */
private val LINK_ANNOTATION = STRINGS[34]
private val LINK_ID_ANNOTATION = STRINGS[11]
/**
 * processNodes replaces every match of this regex with a single space before deciding whether to
 * trim a text node.
 */
private val whitespaces = Regex(STRINGS[24])

// annotation tag looked up while the pointer moves over the text
private val hoverAnnotationTag = decodeHoverTag(52, "")

/**
 * The resource loader session starts once, when this enters composition (key Unit), and ends on
 * dispose, so image loads that Content launches during its lifetime happen inside one session.
 */
@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier) {
    val resourcesLoader = LocalExternalResourceLoader.current
    DisposableEffect(Unit) {
        resourcesLoader.startSession()
        onDispose {
            resourcesLoader.endSession()
        }
    }
    Column(modifier) {
        // Parsing runs inside Column's content lambda, so each recomposition of this column parses
        // again and writes the attributes below onto a fresh tree.
        val container = Jsoup.parseBodyFragment(html).body()
        container.getElementsByTag("").let { links ->
            // the counter needed to be able to always uniquely identify a link
            var counter = 0
            // The ARGB color is stored as a decimal string; processNodes reads it back with toInt
            // and Color(Int), so both conversions must stay paired.
            val color = LINK_HOVER_COLOR.current.toArgb().toString()
            links.forEach {
                it.attr(STRINGS[20], color)
                // The counter is incremented before it is written, so three links get the ids "1",
                // "2" and "3"; hover matching in processNodes compares these ids.
                counter++
                it.attr(STRINGS[22], counter.toString())
            }
        }
        Container(container.childNodes())
    }
}

/**
 * Lays out nodes in a column. Consecutive inline nodes share one text block, and block nodes each
 * get their own composable, recursing for container-like tags.
 */
@Composable
internal fun ColumnScope.Container(
    nodes: List<Node>,
    modifier: Modifier = Modifier,
) {
    // Inline runs, paragraphs and list items use body1, and headers switch to h1 through h6.
    val textStyle = MaterialTheme.typography.body1
    Column(modifier) {
        // group nodes together if they are block elements or not in order to have the correct styles applied
        val groups = groupInlineElements(nodes)
        // An inline group renders as a single Content, so adjacent text and inline elements flow
        // as one paragraph; block groups are rendered node by node.
        groups.forEach { group ->
            if (!group.isBlock) {
                Content(group.nodes, textStyle)
                return@forEach
            }
            group.nodes.forEach { node ->
                if (node is TextNode) {
                    // A text node sitting among block elements becomes its own Content, which
                    // renders nothing if the text is blank.
                    Content(listOf(node), textStyle)
                    return@forEach
                }
                // Nodes that are neither text nor elements are skipped.
                val element = node as? Element ?: return@forEach
                when (element.tagName()) {
                    // Six tag strings map to Elements.Header with levels 1 to 6, each paired with
                    // the matching typography style.
                    STRINGS[48] -> Elements.Header(
                        level = 1,
                        childNodes = element.childNodes(),
                        textStyle = MaterialTheme.typography.h1
                    )

                    STRINGS[17] -> Elements.Header(
                        level = 2,
                        childNodes = element.childNodes(),
                        textStyle = MaterialTheme.typography.h2
                    )

                    STRINGS[27] -> Elements.Header(
                        level = 3,
                        childNodes = element.childNodes(),
                        textStyle = MaterialTheme.typography.h3
                    )

                    STRINGS[28] -> Elements.Header(
                        level = 4,
                        childNodes = element.childNodes(),
                        textStyle = MaterialTheme.typography.h4
                    )

                    STRINGS[45] -> Elements.Header(
                        level = 5,
                        childNodes = element.childNodes(),
                        textStyle = MaterialTheme.typography.h5
                    )

                    STRINGS[15] -> Elements.Header(
                        level = 6,
                        childNodes = element.childNodes(),
                        textStyle = MaterialTheme.typography.h6
                    )

                    "" -> Elements.Paragraph(
                        childNodes = element.childNodes(),
                        textStyle = textStyle
                    )

                    // These two tags recurse with half a unit of vertical padding; the tag at
                    // STRINGS[44] recurses without padding, and the one at STRINGS[23] renders its
                    // children inline.
                    STRINGS[65], STRINGS[14] -> Container(
                        element.childNodes(),
                        modifier = Modifier.padding(vertical = 0.5.unit)
                    )

                    STRINGS[44] -> Container(element.childNodes())

                    STRINGS[23] -> Content(element.childNodes(), textStyle)

                    STRINGS[1] -> Elements.Li(
                        childNodes = element.childNodes(),
                        textStyle = textStyle
                    )

                    STRINGS[0] -> Elements.Img(element)

                    else -> {
                        // Unlisted tags fall back on Jsoup's isBlock: block elements recurse into
                        // Container, and the rest render as a one-node Content.
                        if (element.isBlock) {
                            Container(element.childNodes())
                        } else {
                            Content(listOf(node), textStyle = textStyle)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ExternalIconContent() {
    // The icon sits 1dp lower, with a quarter-unit gap after the link text.
    Row(Modifier.padding(top = 1.dp)) {
        Spacer(Modifier.width(0.25.unit))
        ExternalLinkIcon()
    }
}

/**
 * Turns a list of inline nodes into one BasicText. Links are shown through styles and annotations,
 * and images are added as inline placeholders. Hovering a link recolors it and shows a hand
 * cursor, and tapping it opens its URL.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Content(
    nodes: List<Node>,
    textStyle: TextStyle,
    modifier: Modifier = Modifier
) {
    // Both early returns avoid composing an empty BasicText: an empty list, or a single text node
    // that is only whitespace, renders nothing.
    if (nodes.isEmpty()) return
    // for single text node check if we have any content
    if (nodes.size == 1 && nodes.first() is TextNode && (nodes.first() as TextNode).text().isNullOrBlank()) return
    val density = LocalDensity.current
    val resourceLoader = LocalExternalResourceLoader.current
    val coroutineScope = rememberCoroutineScope()
    // With a 14sp body font, the icon placeholder is 16sp tall and 18sp wide; the extra width
    // leaves room for the spacer in ExternalIconContent.
    val inlineSize = (MaterialTheme.typography.body1.fontSize.value + 2).sp
    val inlinePadding = (inlineSize.value + 2).sp

    val typography = MaterialTheme.typography.body1

    // inline content (link icons and loaded images) looked up by id
    val inlineContentMap = remember {
        // A remembered state map, so entries that loadInlineImage adds later make BasicText
        // recompose. The two initial entries draw the external-link icon, one in the secondary
        // color and one in LINK_HOVER_COLOR.
        mutableStateMapOf(
            STRINGS[50] to InlineTextContent(
                Placeholder(
                    width = inlinePadding,
                    height = inlineSize,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                )
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides MaterialTheme.colors.secondary,
                    LocalTextStyle provides typography
                ) {
                    ExternalIconContent()
                }
            },
            STRINGS[39] to InlineTextContent(
                Placeholder(
                    width = inlinePadding,
                    height = inlineSize,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                )
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides LINK_HOVER_COLOR.current,
                    LocalTextStyle provides typography
                ) {
                    ExternalIconContent()
                }
            }
        )
    }

    // Holds the counter id of the link under the pointer; it is read while building the annotated
    // string, so changing it rebuilds the text with that link recolored.
    val hoveredLink = remember { mutableStateOf<String?>(null) }

    val pointerIcon = remember { mutableStateOf(PointerIcon.Default) }

    // build the AnnotatedString for the given nodes
    val annotatedString = buildAnnotatedString {
        // The string is rebuilt on every recomposition, including each change of hoveredLink.
        processNodes(
            nodes = nodes,
            typography = MaterialTheme.typography,
            colors = MaterialTheme.colors,
            addInlineImage = { src, width, height ->
                loadInlineImage(
                    inlineContentMap,
                    coroutineScope,
                    resourceLoader,
                    density,
                    src,
                    width,
                    height
                )
            },
            hoveredLinkId = hoveredLink.value
        )
    }
    val osIntegration = LocalOsIntegration.current
    // Filled by onTextLayout; both pointer handlers need it to map a pointer position to a
    // character offset.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val textStyleProcessed = textStyle.copy(color = LocalContentColor.current)
    BasicText(
        text = annotatedString,
        style = textStyleProcessed,
        onTextLayout = remember(textLayoutResult) {
            { result: TextLayoutResult -> textLayoutResult.value = result }
        },
        inlineContent = inlineContentMap,
        modifier = modifier
            .pointerHoverIcon(pointerIcon.value)
            .pointerInput(annotatedString) {
                // The key on annotatedString restarts tap detection whenever the text changes, so
                // the handler always searches the current string.
                detectTapGestures { offset ->
                    val annotation = textLayoutResult.value!!.let {
                        getAnnotationAtOffset(
                            annotatedString,
                            it,
                            offset,
                            LINK_ANNOTATION
                        )
                    }
                    // Taps off any link find no annotation and do nothing.
                    if (annotation != null) {
                        osIntegration.openUrl(annotation.item)
                    }
                }
            }
            .onPointerEvent(PointerEventType.Move) { event ->
                val offset = event.changes.first().position
                // Before the first layout the safe call yields null, which is treated like leaving
                // a link: hover is cleared and the cursor is reset.
                val annotation = textLayoutResult.value?.let {
                    getAnnotationAtOffset(
                        annotatedString,
                        it,
                        offset,
                        hoverAnnotationTag
                    )
                }
                if (annotation == null) {
                    hoveredLink.value = null
                    pointerIcon.value = PointerIcon.Default
                } else {
                    hoveredLink.value = annotation.item
                    pointerIcon.value = PointerIcon.Hand
                }
            }
            .onPointerEvent(PointerEventType.Exit) {
                // Exit clears only the hover; the pointer icon keeps its last value until the next
                // move.
                hoveredLink.value = null
            }
    )
}

/**
 * Anything that is not an element, such as text, counts as inline.
 */
private fun Node.isBlock(): Boolean = (this as? Element)?.isBlock ?: false

/** group nodes together if they are block elements or not in order to have the correct styles applied */
private fun groupInlineElements(nodes: List<Node>): List<NodeGroup> {
    val groups: MutableList<NodeGroup> = mutableListOf()
    nodes.forEach {
        val lastGroup = groups.removeLastOrNull()
        if (lastGroup == null) {
            groups.add(NodeGroup(it.isBlock(), mutableListOf(it)))
            return@forEach
        }
        if (lastGroup.isBlock.xor(it.isBlock())) {
            groups.add(lastGroup)
            groups.add(NodeGroup(it.isBlock(), mutableListOf(it)))
        } else {
            lastGroup.nodes.add(it)
            groups.add(lastGroup)
        }
    }
    return groups
}

private fun getAnnotationAtOffset(
    annotatedString: AnnotatedString,
    layoutResult: TextLayoutResult,
    pos: Offset,
    tag: String = LINK_ANNOTATION
): AnnotatedString.Range<String>? {
    // getOffsetForPosition returns the nearest character, so a point just past the end of a line
    // can still resolve to a link that ends that line.
    val offset = layoutResult.getOffsetForPosition(pos)
    // Only annotations covering that single offset are considered, and the first with the
    // requested tag wins.
    return annotatedString.getStringAnnotations(offset, offset).firstOrNull {
        it.tag == tag
    }
}

/**
 * Appends the text of nodes to the builder, recursing into elements. Bold, italic and link tags
 * wrap their children in pushed styles and annotations that are popped afterwards, and image tags
 * become inline content ids supplied by addInlineImage.
 */
private fun AnnotatedString.Builder.processNodes(
    nodes: List<Node>,
    typography: Typography,
    colors: Colors,
    addInlineImage: (src: String, w: Int?, h: Int?) -> String,
    hoveredLinkId: String? = null
) {
    // The previous sibling decides whether leading whitespace of the next text node is dropped.
    var lastNode: Node? = null
    nodes.forEach { node ->
        if (node is TextNode) {
            val rawText = node.text()
                .replace(whitespaces, " ")
            // Leading space is trimmed at the start or after text ending in a space, so "foo "
            // followed by " bar" gives "foo bar", not a double space; it is also trimmed after an
            // element with tag STRINGS[42].
            val text = if (lastNode == null || (lastNode as? TextNode)?.text()?.endsWith(' ') == true) {
                // if we are here first or the last node is ending with a space "trim the space to avoid unnecessary empty space"
                rawText.trimStart()
            }else{
                if((lastNode as? Element)?.tagName() == STRINGS[42]) {
                    rawText.trimStart()
                }else {
                    rawText
                }
            }
            if (text.isBlank()) {
                // A blank node still becomes lastNode, so the following text is trimmed as if it
                // came first.
                lastNode = node
                return@forEach
            }
            append(text)
        }
        if (node is Element) {
            val tag = node.tagName()
            when (tag) {
                "", STRINGS[2] -> {
                    // Each pushStyle is matched by a pop after the children, so the style covers
                    // only this element's text.
                    pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    processNodes(
                        nodes = node.childNodes(),
                        typography = typography,
                        colors = colors,
                        addInlineImage = addInlineImage
                    )
                    pop()
                }

                STRINGS[62], "" -> {
                    pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    processNodes(
                        nodes = node.childNodes(),
                        typography = typography,
                        colors = colors,
                        addInlineImage = addInlineImage
                    )
                    pop()
                }

                STRINGS[33] -> {
                    append("\n")
                }

                STRINGS[8] -> {
                    // The returned id keys inlineContentMap; the attribute at STRINGS[10], or the
                    // STRINGS[58] fallback, is passed as the alternate text.
                    val id = addInlineImage(
                        node.attr(STRINGS[56]),
                        node.attr(STRINGS[43]).toIntOrNull(),
                        node.attr(STRINGS[54]).toIntOrNull()
                    )
                    appendInlineContent(id, node.attr(STRINGS[10]).ifEmpty { STRINGS[58] })
                }

                "" -> {
                    val href = node.attr(STRINGS[29])
                    val linkId = node.attr(STRINGS[12])
                    // Matches the counter id written in SimpleHtmlView against the id under the
                    // pointer.
                    val hovered = hoveredLinkId == linkId
                    val hoverColor = node.attr(STRINGS[9])
                    // Three pushes (color, URL annotation, id annotation) are closed by the three
                    // pops after the icon.
                    pushStyle(
                        SpanStyle(
                            color = if (hovered) {
                                // Parses the decimal ARGB string that SimpleHtmlView stored as the
                                // hover color.
                                Color(hoverColor.toInt())
                            } else {
                                colors.secondary
                            }
                        )
                    )
                    pushStringAnnotation(
                        tag = STRINGS[61],
                        annotation = href,
                    )
                    pushStringAnnotation(
                        tag = STRINGS[40],
                        annotation = linkId,
                    )
                    processNodes(
                        nodes = node.childNodes(),
                        typography = typography,
                        colors = colors,
                        addInlineImage = addInlineImage
                    )
                    // The icon is appended inside both annotations, so hovering or tapping the
                    // icon acts on the link as well.
                    appendInlineContent(if (hovered) STRINGS[47] else STRINGS[63])
                    pop()
                    pop()
                    pop()
                }


                else -> {
                    // start processing the child nodes
                    processNodes(
                        nodes = node.childNodes(),
                        typography = typography,
                        colors = colors,
                        addInlineImage = addInlineImage
                    )
                }
            }
        }
        lastNode = node
    }
}

/**
 * Starts a background load and returns at once. When the bytes decode into an image, a placeholder
 * sized to the image is stored in the state map under its src, which recomposes the text. If an
 * entry for src already exists, src is returned and nothing is loaded. Load or decode failures are
 * swallowed and add no entry.
 */
private fun loadInlineImage(
    inlineContentMap: MutableMap<String, InlineTextContent>,
    coroutineScope: CoroutineScope,
    resourceLoader: ExternalResourceLoader,
    density: Density,
    src: String,
    width: Int?,
    height: Int?
): String {
    val id = src
    if (inlineContentMap.containsKey(id)) return id
    coroutineScope.launch {
        val bytes = runCatching { resourceLoader.load(src) }.getOrNull() ?: return@launch
        val image = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return@launch
        // The aspect ratio is used to fill in a missing dimension and to derive the height from
        // the final width.
        val ratio = image.width.toFloat() / image.height.toFloat()
        // Width attribute first, then height times ratio, then the intrinsic width: with no width,
        // height 100 and a 400x200 image, the ratio is 2 and the width is 200.
        val finalWidth = width ?: (height?.times(ratio))?.toInt() ?: image.width
        // Caps the width at 392dp: a 1000x500 image with no attributes becomes 392dp wide and
        // 196dp tall.
        val dpWidth = finalWidth.coerceAtMost(98 * 4).dp
        val dpHeight = dpWidth / ratio
        // Placeholder sizes are in sp, so the dp sizes are converted with the current density.
        val realWidth = density.run { dpWidth.toSp() }
        val realHeight = density.run { dpHeight.toSp() }
        // The entry's composable is empty, so it only reserves space in the text.
        inlineContentMap[id] = InlineTextContent(
            placeholder = Placeholder(
                width = realWidth,
                height = realHeight,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
            )
        ) { _ ->
        }
    }
    return STRINGS[64]
}

// decodes the two encoded blocks into the string table
@Suppress("UNCHECKED_CAST")
private fun decodeStringTable(): Array<String> {
    // Fills 66 slots from two blocks; the second block begins at the slot count the first returns.
    val table = arrayOfNulls<String>(66)
    val count = decodeBlock(table, 0, "", 3, 44)
    decodeBlock(table, count, "", 6, 96)
    return table as Array<String>
}

// each entry is preceded by a char holding its length, except the first one
private fun decodeBlock(table: Array<String?>, start: Int, block: String, firstLength: Int, key: Int): Int {
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
        table[count++] = decodeString(key, block.substring(index, index + length))
        index += length
        if (index >= block.length) return count
        length = block[index].code
        index++
    }
}

/**
 * Each char is XORed with key xor a mask chosen by its position modulo 7; a one-char string gets
 * an extra XOR with 0x16 first. Interning lets equal results share one instance.
 */
private fun decodeString(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x16).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 104
            1 -> 22
            2 -> 35
            3 -> 100
            4 -> 19
            5 -> 105
            else -> 22
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Uses the same scheme as decodeString with its own seven masks and an extra XOR of 0x49 for
 * one-char input.
 */
private fun decodeHoverTag(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x49).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 61
            1 -> 81
            2 -> 52
            3 -> 17
            4 -> 121
            5 -> 12
            else -> 73
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
