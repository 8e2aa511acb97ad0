/*
 * Fills all available space and centres a Loader showing the given text.
 */
package compose.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.Loader

@Composable
fun ModalAction(content: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Loader(content)
    }
}
