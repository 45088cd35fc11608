/*
 * Builds a section key from both the index and the item at it.
 */
package icu.shard.reader.ui

class SectionsListItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
