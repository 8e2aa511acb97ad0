/*
 * Icon draws a Material icon at one size centered in a box of another size, so a 16 dp image can
 * fill a 24 dp slot. ExternalLinkIcon draws the external-link image at 1.5 units with no content
 * description.
 */
package jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import jewel.icons.icon.ExternalLink
import androidx.compose.material.Icon as MaterialIcon
import jewel.icons.Icon as Icons

@Composable
fun Icon(image: ImageVector, contentDescription: String?, size: Dp, boxSize: Dp, modifier: Modifier = Modifier) {
    Box(modifier.size(boxSize), contentAlignment = Alignment.Center) {
        MaterialIcon(image, contentDescription, Modifier.size(size))
    }
}

@Composable
fun ExternalLinkIcon(modifier: Modifier = Modifier) {
    MaterialIcon(Icons.ExternalLink, null, modifier.size(1.5.unit))
}
