/*
 * Plays an animated image from a Skia codec by decoding one frame at a time into a single reused
 * bitmap, while a coroutine advances the frame index after each frame's duration. The shown size
 * is the codec's pixel size times the scale factors, taken as dp.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(codec: Codec, scaleX: Float, scaleY: Float, modifier: Modifier = Modifier) {
    var frame by remember(codec) { mutableStateOf(0) }
    // One bitmap per codec, sized from its image info; every frame is decoded into it.
    val bitmap = remember(codec) { Bitmap().apply { allocPixels(codec.imageInfo) } }
    // Re-runs whenever frame changes, which decodes the new frame and gives Image a new value to
    // draw.
    val image = remember(codec, frame) {
        codec.readPixels(bitmap, frame)
        bitmap.asComposeImageBitmap()
    }
    LaunchedEffect(codec) {
        // An image with fewer than two frames just shows frame 0 and starts no loop.
        if (codec.frameCount < 2) return@LaunchedEffect
        // Any duration under 20 ms, including 0, becomes 20 ms: a frame marked 0 ms waits 20 ms.
        val durations = codec.framesInfo.map { it.duration.toLong().coerceAtLeast(MIN_FRAME_MILLIS) }
        while (true) {
            delay(durations[frame])
            // Wraps around, so with 4 frames frame 3 goes to 0; the loop ends only when the effect
            // is cancelled, on leaving composition or on a new codec.
            frame = (frame + 1) % codec.frameCount
        }
    }
    Image(
        image,
        null,
        modifier.size((codec.width * scaleX).dp, (codec.height * scaleY).dp),
    )
}

private const val MIN_FRAME_MILLIS = 20L
