package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable

object NoIndication : Indication {
    @Composable
    override fun rememberUpdatedInstance(source: InteractionSource): IndicationInstance = NoIndicationInstance
}
