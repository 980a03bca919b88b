package top.melbefen.app.data

import kotlinx.serialization.Serializable

/**
 * 作品数据结构，对应 /api/works.json 中的单个作品。
 */
@Serializable
data class Work(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val time: String? = null,
    val summary: String? = null,
    val tags: List<String> = emptyList(),
    val pages: Int? = null,
    val pdf: String,
    val url: String,
    val cover: String? = null,
    val toc: List<TocNode> = emptyList(),
) {
    /** 碎片数 = toc 中叶子节点的数量 */
    val pieceCount: Int get() = toc.countLeaves()
}
