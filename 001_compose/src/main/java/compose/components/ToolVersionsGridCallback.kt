package compose.components

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

// No-op default callback for the versions grid.
internal object ToolVersionsGridCallback : (RemoteFeedItem, UIGenerator) -> Unit {
    override fun invoke(item: RemoteFeedItem, gen: UIGenerator) = Unit
}
