package compose.components

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

// No-op default callback for a grid item.
internal object GridItemGenerator : (UIGenerator) -> Unit {
    override fun invoke(gen: UIGenerator) {

    }
}
