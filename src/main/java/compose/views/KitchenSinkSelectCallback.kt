/*
 * Writes each chosen value into the shared state, so composables reading that state recompose with
 * the new selection.
 */
package compose.views

import androidx.compose.runtime.MutableState

class KitchenSinkSelectCallback(private val selectedValueState: MutableState<String>) : Function1<String, Unit> {

  override fun invoke(value: String) {
    selectedValueState.value = value
  }
}
