package compose.views

import androidx.compose.runtime.MutableState

// Writes the entered text back into the remembered state.
internal class ComposableSingletonsKitchenSink22Lambda(private val textStateDelegate: MutableState<String>) :
  (String) -> Unit {
  override operator fun invoke(text: String) {
    textStateDelegate.value = text
  }
}
