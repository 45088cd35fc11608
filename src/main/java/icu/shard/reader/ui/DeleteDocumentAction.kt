/*
 * Adapts a delete callback into a no-argument action bound to one document's id.
 */
package icu.shard.reader.ui

import icu.shard.reader.docs.DocumentMeta

internal class DeleteDocumentAction(
    private val onDeleteDocument: (Long) -> Unit,
    private val document: DocumentMeta,
) : () -> Unit {
    override fun invoke() = onDeleteDocument(document.id)
}
