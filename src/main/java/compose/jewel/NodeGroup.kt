/*
 * Holds a mutable list of jsoup nodes together with a flag saying whether the group is
 * block-level.
 */
package compose.jewel

import org.jsoup.nodes.Node

class NodeGroup(val isBlock: Boolean, val nodes: MutableList<Node>)
