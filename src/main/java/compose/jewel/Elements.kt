/*
 * Renders parsed HTML nodes as Compose UI: headers, paragraphs, list items and images. Tag and
 * attribute names come from two string tables that are built when the file loads, by XOR-decoding
 * packed strings. Header and Paragraph pad text by the font size times a ratio from a shared map.
 * Li draws a computed bullet beside its children. Img loads bytes asynchronously and draws either
 * a still image or a scaled animation.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.demo.LocalExternalResourceLoader

import jewel.unit

import kotlinx.coroutines.launch

import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image as SkiaImage
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

// 字符串解码用的异或掩码，按字符位置循环使用
private val T_ELEM = intArrayOf(68, 73, 77, 103, 106, 17, 57)
// 伴生对象字符串解码用的异或掩码
private val T_COMP = intArrayOf(95, 104, 89, 4, 113, 30, 103)

// 单字符字符串先与给定值异或
private fun toCharBuffer(s: String, singleXor: Int): CharArray {
    // Only a one-character string has its character XORed with singleXor before the shared decode
    // step; longer strings pass through unchanged.
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleXor).toChar()
    }
    return chars
}

// 每个字符与 key 和掩码异或后得到原文
private fun decodeText(key: Int, chars: CharArray, mask: IntArray): String {
    // Each character is XORed with key XOR mask[i % 7], so the seven-entry mask repeats: position
    // 8 uses mask[1]. Interning makes equal decoded strings share one instance, which suits the
    // later == tag comparisons.
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
    }
    return String(chars).intern()
}

// 两段打包字符串：每段以给定长度开始，之后每个片段前一个字符为下一个片段的长度
private fun decodeAll(
    count: Int,
    first: String, firstLength: Int, firstKey: Int,
    second: String, secondLength: Int, secondKey: Int,
    decode: (Int, String) -> String
): Array<String> {
    val result = arrayOfNulls<String>(count)
    var index = 0
    for ((packed, initialLength, key) in listOf(
        Triple(first, firstLength, firstKey),
        Triple(second, secondLength, secondKey)
    )) {
        var length = initialLength
        var pos = 0
        while (true) {
            result[index++] = decode(key, packed.substring(pos, pos + length))
            pos += length
            if (pos >= packed.length) break
            length = packed[pos].code
            pos++
        }
    }
    // The cast holds only if the pieces of both segments fill all count slots.
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

// 解码文本数组
private val elementStrings = decodeAll(6, "", 2, 19, "", 2, 16) { key, s ->
    decodeText(key, toCharBuffer(s, 57), T_ELEM)
}

/**
 * The second table uses its own mask and a single-character XOR of 103, so its indices are
 * unrelated to elementStrings.
 */
private val companionStrings = decodeAll(34, "", 4, 89, "", 33, 118) { key, s ->
    decodeText(key, toCharBuffer(s, 103), T_COMP)
}

// 定义组件
class Elements {
    /**
     * All renderers live in the companion, so callers use them without an instance.
     */
    companion object {
        // 垂直填充比率
        private val paddingRatios: Map<String, Float> = mapOf(
            elementStrings[3] to 0.67f,
            elementStrings[4] to 0.83f,
            elementStrings[5] to 1.0f,
            elementStrings[1] to 1.33f,
            elementStrings[0] to 1.67f,
            elementStrings[2] to 2.33f,
            // 处理默认情况
            "" to 0.25f
        )

        /**
         * level selects paddingRatios.values by the map's insertion order, so level 1 takes the
         * first listed value. Level 0, or a level past the last entry, throws. For example,
         * fontSize 20 with ratio 0.67 gives 13.4dp of top padding. Text is onBackground in a light
         * theme and white otherwise.
         */
        @Composable
        fun Header(level: Int, childNodes: List<Node>, textStyle: TextStyle) {
            CompositionLocalProvider(
                LocalContentColor provides (if (MaterialTheme.colors.isLight) MaterialTheme.colors.onBackground else Color.White)
            ) {
                Content(childNodes, textStyle, Modifier.padding(verticalPaddings(textStyle.fontSize.value, paddingRatios.values.elementAt(level - 1))))
            }
        }
        @Composable
        fun Paragraph(childNodes: List<Node>, textStyle: TextStyle) {
            // Uses the default entry, 0.25: a 16sp font gets 4dp of top padding.
            Content(childNodes, textStyle, Modifier.padding(verticalPaddings(textStyle.fontSize.value, paddingRatios.getValue(""))))
        }
        @Composable
        fun Li(childNodes: List<Node>, textStyle: TextStyle) {
            // The bullet is derived from the first child node, and the children are stacked in a
            // column beside it.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Content(listOf(TextNode(computeListBullet(childNodes.firstOrNull()))), textStyle, Modifier.padding(end = 1.unit))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Container(childNodes)
                }
            }
        }
        /**
         * Returns "" unless the nearest list ancestor's tag matches companionStrings[1]. In that
         * case the bullet is the 1-based position of the node's parent among the list's children
         * with tag companionStrings[16]. If the parent is not found, indexOf gives -1 and the
         * bullet is "0".
         */
        private fun computeListBullet(n: Node?): String {
            if (n == null) return ""
            val p = parentList(n) ?: return ""
            val bootstrap = p.tagName() == companionStrings[1]
            if (bootstrap) {
                return (p.children().filter { it.tagName() == companionStrings[16] }.indexOf(n.parent()) + 1).toString()
            }
            val checkmarked = p.parent()?.tagName() == companionStrings[11]
            if (checkmarked) {
                return ""
            }
            return ""
        }
        private fun parentList(node: Node): Element? {
            // Starts at the node itself, so the node can be its own list. Returns null when no
            // ancestor has either list tag.
            var n: Node? = node
            while (n != null) {
                if (n is Element && (n.tagName() == companionStrings[14] || n.tagName() == companionStrings[17])) {
                    return n
                }
                n = n.parent()
            }
            return null
        }
        @Composable
        fun Img(node: Node) {
            val resourceLoader = LocalExternalResourceLoader.current
            val src = node.attr(companionStrings[20])
            // The bytes start empty and survive recomposition. A failed load is ignored, which
            // leaves the image undrawn.
            val data = remember { mutableStateOf(ByteArray(0)) }
            val scope = rememberCoroutineScope()
            // Keyed on src, so a new source restarts the load.
            LaunchedEffect(src) {
                scope.launch { runCatching { resourceLoader.load(src) }.onSuccess { data.value = it } }
            }
            if (data.value.isEmpty()) return
            // Bytes that cannot be decoded also draw nothing.
            val bitmap = runCatching { SkiaImage.makeFromEncoded(data.value) }.getOrNull() ?: return
            if (!src.endsWith(companionStrings[21])) {
                Image(bitmap.toComposeImageBitmap(), node.attr(companionStrings[29]))
            } else {
                val gifW = node.attr(companionStrings[10]).toIntOrNull()
                val gifH = node.attr(companionStrings[18]).toIntOrNull()
                val aspectRatio = bitmap.width.toFloat() / bitmap.height
                // Width comes from the width attribute, else the height attribute times the aspect
                // ratio, else the bitmap width. It is capped at 392. Example: an 800x400 bitmap
                // with no attributes gives a width of 392, a height of 196, and 0.49 for both
                // scales.
                val scaleW = (gifW ?: gifH?.times(aspectRatio)?.toInt()) ?: bitmap.width
                val width = scaleW.coerceAtMost(392)
                val height = width / aspectRatio
                val scaleX = width.toFloat() / bitmap.width.toFloat()
                val scaleY = height / bitmap.height.toFloat()
                GifAnimation(Codec.makeFromData(Data.makeFromBytes(data.value)), scaleX, scaleY)
            }
        }
        /**
         * Only the top is padded. The product is used directly as a dp value.
         */
        fun verticalPaddings(size: Float, ratio: Float) = PaddingValues(top = (size * ratio).dp, bottom = 0.dp)
    }
}
