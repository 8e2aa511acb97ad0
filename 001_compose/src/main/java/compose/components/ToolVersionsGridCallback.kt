package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import compose.components.decorations.SecondaryText
import compose.components.layout.DefaultItemContentPadding
import jewel.unit
import kotlinx.coroutines.launch

// No-op default callback for the versions grid.
internal object ToolVersionsGridCallback : (RemoteFeedItem, UIGenerator) -> Unit {
    override fun invoke(item: RemoteFeedItem, gen: UIGenerator) = Unit
}

private const val INSTALLED_MARK = "\u2713"

@Composable
fun ToolVersionsGrid(
    model: ApplicationManagerModelRemoteEntryModel,
    onInstall: (RemoteFeedItem, UIGenerator) -> Unit = ToolVersionsGridCallback,
) {
    val applicationManager = LocalApplicationManager.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth()) {
        model.versions.filterNotNull().forEach { version ->
            val installed = version.build in model.installedBuilds
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !installed) {
                        scope.launch { GridMenuInstallVersion.install(applicationManager, version) }
                        onInstall(version, UIGenerator.MOUSE)
                    }
                    .padding(DefaultItemContentPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(version.version)
                    SecondaryText(version.build)
                }
                SecondaryText(version.released, Modifier.padding(horizontal = 1.unit))
                Text(if (installed) INSTALLED_MARK else "", Modifier.width(2.unit))
            }
            Divider()
        }
    }
}
