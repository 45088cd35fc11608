package icu.shard.reader.ui

/** Content type used for every document row: none. */
object DocumentsListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every document row in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
