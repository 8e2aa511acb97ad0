/*
 * Fills its area with a progress indicator above a line of text, both centered.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.ProgressIndicator
import jewel.unit

@Composable
fun Loader(text: String) {
    // spacedBy with CenterVertically both sets the gap and centers the pair as a group within the
    // column's height.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProgressIndicator()
        Text(text)
    }
}
