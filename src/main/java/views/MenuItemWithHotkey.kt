/*
 * Composable rows for menus. One shows a label with its hotkey pushed to the right, and the other
 * shows an account's display name above its email.
 */
package views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import compose.navigation.Hotkey
import jewel.unit

@Composable
fun RowScope.MenuItemWithHotkey(text: String, hotkey: Hotkey) {
    Text(text)
    // The weight takes all leftover row space, so the hotkey text sits at the row's far end
    // whatever the label length.
    Spacer(Modifier.weight(1f).width(2.unit))
    SecondaryText(hotkey.toString())
}

@Composable
fun AccountDropdownItem(account: com.jetbrains.toolbox.accounts.JetBrainsAccount) {
    androidx.compose.foundation.layout.Column {
        // The display name joins the non-empty first and last names with a space, so "Ann" and ""
        // give "Ann"; when both names are empty it falls back to the login.
        Text(listOf(account.firstName, account.lastName).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { account.jbaLogin })
        SecondaryText(account.email)
    }
}
