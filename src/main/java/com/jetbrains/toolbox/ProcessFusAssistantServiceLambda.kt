/*
 * Maps an index to the node at that position in a captured DOM node list, using item.
 */
package com.jetbrains.toolbox

import org.w3c.dom.Node
import org.w3c.dom.NodeList

private class ProcessFusAssistantServiceLambda(
    private val services: NodeList,
) : Function1<Int, Node> {
    override fun invoke(i: Int): Node {
        return services.item(i)
    }
}
