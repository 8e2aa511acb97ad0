/*
 * Holds one string and, when invoked with a row scope, draws it as a single Label.
 */
package compose.components.form

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label

internal class FieldRowContent(private val text: String) {
  @Composable
  operator fun invoke(scope: RowScope): Unit = with(scope) {
    Label(text)
  }

}
