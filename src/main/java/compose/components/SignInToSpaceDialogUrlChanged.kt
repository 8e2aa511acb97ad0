/*
 * Handles a URL edit by storing the new URL and clearing any error message, so an earlier error
 * goes away as soon as the URL changes.
 */
package compose.components

import androidx.compose.runtime.MutableState

class SignInToSpaceDialogUrlChanged(
    private val errorMessageState: MutableState<kotlin.String?>,
    private val urlState: MutableState<kotlin.String>,
) : Function1<kotlin.String, Unit> {
    override fun invoke(url: String) {
        errorMessageState.value = null
        urlState.value = url
    }
}
