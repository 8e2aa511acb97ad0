/*
 * Edit callback for the empty input that discards each text change.
 */
package compose.views

object KitchenSinkEmptyInputCallback : (String) -> Unit {
  override fun invoke(text: String) {}
}
