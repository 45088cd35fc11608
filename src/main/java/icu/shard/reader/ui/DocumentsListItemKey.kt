/*
 * Produces the lazy-list key for an index by applying key to the item at that index.
 */
package icu.shard.reader.ui

class DocumentsListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
