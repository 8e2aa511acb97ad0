/*
 * Lays out a vertically centered row at least one copy-button tall, holding a button that copies
 * the email to the clipboard.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.heightIn
import components.COPY_BUTTON_SIZE
import components.CopyToClipboardButton

@Composable
internal fun AccountCardTitleContent(name: String, email: String) {
    Row(Modifier.heightIn(min = COPY_BUTTON_SIZE), verticalAlignment = Alignment.CenterVertically) {
        CopyToClipboardButton(email)
    }
}
