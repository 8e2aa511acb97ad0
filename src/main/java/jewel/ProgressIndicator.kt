package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Circular progress indicator.
 *
 * @param progress Progress to show, or `null` if the actual progress is unknown.
 */
@Composable
fun ProgressIndicator(progress: Float? = null, modifier: Modifier = Modifier) {
    val strokeWidth = 0.25.unit
    val modifier = Modifier.requiredSize(2.unit).then(modifier)
    if (progress == null)
        CircularProgressIndicator(
            modifier = modifier,
            strokeWidth = strokeWidth
        )
    else
        CircularProgressIndicator(
            progress = progress,
            modifier = modifier,
            strokeWidth = strokeWidth
        )
}
