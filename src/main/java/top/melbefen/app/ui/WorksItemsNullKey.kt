/*
 * An item function that ignores its item and always returns null.
 */
package top.melbefen.app.ui

private object WorksItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
