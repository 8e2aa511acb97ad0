/*
 * Two page composables that show release notes under a name-and-version title, one for a tool feed
 * item and one for an app update.
 */
package compose.views

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import compose.components.WhatsNew
import components.layout.View

@Composable
fun WhatsNewInTool(feedItem: ApplicationManagerModelRemoteFeedItem) {
    Page {
        View(title = feedItem.nameAndVersion) {
            // A feed item without notes leaves the page empty under its title.
            feedItem.whatsNew?.let { WhatsNew(it) }
        }
    }
}

@Composable
fun WhatsNewInApp(update: UpdateInfo) {
    Page {
        View(title = update.nameAndVersion) {
            val whatsNew = update.whats_new
            // An update without notes falls back to its version string in body2 style.
            if (whatsNew != null) WhatsNew(whatsNew) else Text(update.version, style = MaterialTheme.typography.body2)
        }
    }
}
