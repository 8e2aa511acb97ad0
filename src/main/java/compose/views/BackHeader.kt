/*
 * Shows a back link labelled with a glyph and the navigator's back label, and calls back() with
 * default arguments on the current navigator when clicked.
 */
package compose.views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.components.LinkButton
import jewel.unit
import navigation.LocalNavigator
import navigation.getBackLabel

@Composable
internal fun BackHeader() {
    val navigator = LocalNavigator.current
    LinkButton("\u2190 " + navigator.getBackLabel(), { navigator.back() }, Modifier.padding(horizontal = 2.unit, vertical = 1.unit))
}
