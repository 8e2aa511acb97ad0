package compose.jewel

import org.jsoup.nodes.Node

/** Neighbouring HTML nodes that are all block elements or all inline ones. */
class NodeGroup(val isBlock: Boolean, val nodes: MutableList<Node>)
