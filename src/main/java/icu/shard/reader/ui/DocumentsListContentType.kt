/*
 * Turns a lazy-list index into a content type by applying contentType to the item at that index.
 */
package icu.shard.reader.ui

class DocumentsListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
