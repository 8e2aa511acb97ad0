package compose.components.form

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import compose.components.decorations.defaultTween

/**
 * [HighlightedFormField] marks a field of the [FormFields] enum for highlighting.
 *
 * @param id Id of the field to highlight.
 * @param enabled Whether the highlight is active.
 */
public class HighlightedFormField(
  public val id: FormFields,
  public var enabled: Boolean = true,
) {

}

/** The field [id] of a form: drawn highlighted and brought into view while [highlighted] marks it and is enabled. */
@Composable
fun HighlightedFormField(highlighted: HighlightedFormField?, id: FormFields, content: @Composable ColumnScope.() -> Unit) {
  val marked = highlighted?.id == id && highlighted.enabled
  val requester = remember { BringIntoViewRequester() }
  var placed by remember { mutableStateOf(false) }
  val background by animateColorAsState(
    if (marked) MaterialTheme.colors.primary.copy(alpha = 0.12f) else Color.Transparent,
    defaultTween(),
  )
  LaunchedEffect(marked, placed) {
    if (marked && placed) requester.bringIntoView()
  }
  Column(
    Modifier.fillMaxWidth().onPlaced { placed = true }.bringIntoViewRequester(requester).background(background),
    content = content,
  )
}
