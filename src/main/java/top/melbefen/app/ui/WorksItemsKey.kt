/*
 * Maps a list index to a key derived from that item.
 */
package top.melbefen.app.ui

private class WorksItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
