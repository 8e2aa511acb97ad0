/*
 * Renders a row as the AccountDropdownItem for the account it was built with. It then calls
 * skipToGroupEnd unless isXmlCall returned null.
 */
package views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import com.jetbrains.toolbox.accounts.JetBrainsAccount

internal class AccountDropdownItemLambda2(private val activeAccount: JetBrainsAccount) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val xmlUtilIsXmlCall = isXmlCall()
        AccountDropdownItem(activeAccount)
        // A null from isXmlCall returns here; otherwise the composer skips to the group end.
        if (xmlUtilIsXmlCall == null) return
        currentComposer.skipToGroupEnd()
    }
}
