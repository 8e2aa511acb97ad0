/*
 * Edit callback for the disabled input that ignores every text change.
 */
package compose.views

object KitchenSinkDisabledInputCallback : (String) -> Unit {
  override fun invoke(text: String) {}
}
