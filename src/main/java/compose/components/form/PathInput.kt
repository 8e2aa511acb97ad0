/*
 * A text input for a filesystem path that shows the caller's error message only when the text is
 * neither blank nor an absolute path on this platform.
 */
package compose.components.form

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.nio.file.InvalidPathException
import java.nio.file.Path
import jewel.Input

/**
 * Blank counts as usable, so an empty field shows no error, and text that Path.of rejects gives
 * false instead of throwing. On Unix, "/opt/x" passes while "opt/x" fails.
 */
private fun isUsablePath(value: String): Boolean =
    value.isBlank() || try {
        Path.of(value).isAbsolute
    } catch (e: InvalidPathException) {
        false
    }

@Composable
fun PathInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    hint: String? = null,
    errorMsg: String? = null,
    placeholder: String? = null,
) {
    // The hint is passed as the input's default message and is shown through that input, not
    // through Field's description slot.
    Field {
        Input(
            text = value,
            modifier = Modifier.fillMaxWidth(),
            onTextChange = onValueChange,
            placeholder = placeholder,
            label = label,
            errorText = if (isUsablePath(value)) null else errorMsg,
            defaultMessage = hint,
        )
    }
}
