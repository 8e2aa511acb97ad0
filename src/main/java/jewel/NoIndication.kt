/*
 * Indication factory whose nodes draw only the component's content, so interactions add no visual
 * feedback.
 */
package jewel

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

object NoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = NoIndicationInstance()

    /**
     * Equality is by identity, which holds for every reference to this single object.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = System.identityHashCode(this)
}
