/*
 * Serializable table-of-contents node whose page is optional; any node with children is a group.
 */
package top.melbefen.app.data

import kotlinx.serialization.Serializable

/**
 * 目录树节点：children 非空即为分组。
 */
@Serializable
data class TocNode(
    val title: String,
    val page: Int? = null,
    val children: List<TocNode> = emptyList()
) {
    val isGroup: Boolean get() = children.isNotEmpty()
}
