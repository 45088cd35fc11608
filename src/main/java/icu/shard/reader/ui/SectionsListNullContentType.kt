/*
 * Returns null as every section's content type, after reading the item at that index.
 */
package icu.shard.reader.ui

class SectionsListNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        items[index]
            .let {
                null
            }
}
