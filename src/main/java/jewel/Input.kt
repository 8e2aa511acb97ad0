/*
 * Two single-line outlined text fields with shared colors. The string version adds an optional
 * fixed width, a placeholder and a caption below the field; the caption shows the error text in
 * the error color or, when there is no error, a default message in a muted color. Any error text
 * also marks the field as in error. The TextFieldValue version keeps selection and cursor in the
 * caller's value and has no caption.
 */
package jewel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun Input(
    text: String,
    modifier: Modifier = Modifier,
    width: Long = 0L,
    onTextChange: (String) -> Unit,
    placeholder: String? = null,
    disabled: Boolean = false,
    readOnly: Boolean = false,
    label: String? = null,
    errorText: String? = null,
    active: Boolean = false,
    defaultMessage: String? = null,
    visualTransformation: VisualTransformation? = null,
) {
    // The caller's modifier goes on the column, so it covers the field and the caption together,
    // while the field itself only gets the width.
    Column(modifier) {
        // Label and placeholder slots are null when their text is null, so no empty slot is drawn.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = if (width > 0) Modifier.width(width.toInt().dp) else Modifier,
            enabled = !disabled,
            readOnly = readOnly,
            singleLine = true,
            label = label?.let { { Text(it) } },
            placeholder = placeholder?.let { { Text(it) } },
            isError = errorText != null,
            visualTransformation = visualTransformation ?: VisualTransformation.None,
            colors = inputColors(active),
        )
        // Error text wins over the default message, so when both are set only the error is shown.
        val message = errorText ?: defaultMessage
        if (message != null) {
            Text(
                message,
                modifier = Modifier.padding(top = 0.5.unit),
                style = MaterialTheme.typography.caption,
                color = if (errorText != null) MaterialTheme.colors.error
                else LocalContentColor.current.copy(alpha = ContentAlpha.medium),
            )
        }
    }
}

@Composable
fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isError: Boolean = false,
) {
    // Always uses inactive colors, since this overload takes no active flag.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        singleLine = true,
        label = label?.let { { Text(it) } },
        isError = isError,
        colors = inputColors(false),
    )
}

@Composable
private fun inputColors(active: Boolean) = if (active) {
    TextFieldDefaults.outlinedTextFieldColors(
        unfocusedBorderColor = MaterialTheme.colors.primary,
    )
} else {
    TextFieldDefaults.outlinedTextFieldColors()
}
