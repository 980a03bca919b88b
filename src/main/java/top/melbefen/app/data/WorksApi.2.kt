package top.melbefen.app.data

/** 树中叶子节点的总数（只计入没有子节点的节点）。 */
fun List<TocNode>.countLeaves(): Int = sumOf { if (it.children.isEmpty()) 1 else it.children.countLeaves() }
