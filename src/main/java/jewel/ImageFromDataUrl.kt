/*
 * Turns a data URL into an image. The painter is parsed once per URL and density, and an empty box
 * with the same modifier takes its place when parsing yields nothing.
 */
package jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import java.net.URLDecoder
import java.util.Base64
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun ImageFromDataUrl(dataUrl: String, contentDescription: String?, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val painter = remember(dataUrl, density) { painterFromDataUrl(dataUrl, density) }
    if (painter == null) {
        Box(modifier)
    } else {
        Image(painter, contentDescription, modifier)
    }
}

/**
 * Returns null for input that does not start with data:, has no comma, or fails to decode; for
 * data:image/png;base64,XYZ the header is image/png;base64 and the payload is XYZ.
 */
internal fun painterFromDataUrl(dataUrl: String, density: Density): Painter? {
    if (!dataUrl.startsWith("data:")) return null
    val comma = dataUrl.indexOf(',')
    if (comma < 0) return null
    val header = dataUrl.substring(5, comma)
    val payload = dataUrl.substring(comma + 1)
    // runCatching turns any decoding or image error into null.
    return runCatching {
        // The MIME decoder tolerates line breaks in base64 payloads; other payloads are
        // URL-decoded as UTF-8, which also turns + into a space.
        val bytes = if (header.endsWith(";base64")) Base64.getMimeDecoder().decode(payload)
        else URLDecoder.decode(payload, Charsets.UTF_8).toByteArray()
        // Any image/svg type goes to the SVG loader with the density, and every other type is
        // decoded as a bitmap.
        if (header.startsWith("image/svg")) loadSvgPainter(bytes.inputStream(), density)
        else BitmapPainter(SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap())
    }.getOrNull()
}
