/*
 * Provides small visual markers: a primary-colored dot used by several callouts, a vertical
 * three-dot icon, and a circular letter avatar whose background color is picked from the name.
 */
package compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import jewel.unit
import androidx.compose.material.MaterialTheme

@Composable
private fun CalloutMarker(modifier: Modifier = Modifier) {
    Box(modifier.size(1.unit).clip(CircleShape).background(MaterialTheme.colors.primary))
}

@Composable
fun ServicesCallout() {
    CalloutMarker()
}

@Composable
fun FirstIDEInstalledCallout() {
    CalloutMarker()
}

@Composable
fun SpaceConnectedCallout(projectsAvailable: Boolean, browserIsPrincipal: Boolean, onBrowse: () -> Unit) {
    if (projectsAvailable) {
        // The marker appears only when projects are available, and clicking it calls onBrowse.
        CalloutMarker(Modifier.clickable(onClick = onBrowse))
    }
}

@Composable
fun MoreIcon(contentDescription: String) {
    val color = LocalContentColor.current
    Canvas(Modifier.size(2.unit).semantics { this.contentDescription = contentDescription }) {
        // The radius is a tenth of the shorter side, and the dot centers sit at a quarter, a half
        // and three quarters of the height. On a 20px square that is radius 2 at y 5, 10 and 15.
        val radius = size.minDimension / 10
        for (i in 1..3) {
            drawCircle(color, radius, Offset(size.width / 2, size.height * i / 4))
        }
    }
}

@Composable
fun Avatar(name: String, url: String, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(avatarColor(name)),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is half the avatar's dp value in sp, so a 32.dp avatar shows a 16.sp
        // letter.
        Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value / 2).sp)
    }
}

private val avatarColors = listOf(
    Color(0xFF3574F0), Color(0xFF5FB865), Color(0xFFE08855), Color(0xFFC94F4F), Color(0xFF955AE0), Color(0xFF2AA1A1),
)

/**
 * floorMod keeps the index in range for negative hash codes: -7 with six colors gives 5, where %
 * would give -1.
 */
internal fun avatarColor(name: String): Color = avatarColors[Math.floorMod(name.hashCode(), avatarColors.size)]
